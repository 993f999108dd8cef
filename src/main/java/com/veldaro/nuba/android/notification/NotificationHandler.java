/*
 * Builds and posts the app's notifications and keeps the device's push token in step with the
 * server. Each content notification starts in createBuilder, which sets the shared look, sound and
 * group key. Most then get tap and action PendingIntents from configureIntent and
 * buildCheckAction. The event, schedule, typed, unknown and debug notifications go through
 * postNotification, which on Nougat and later first posts a group summary whose id is the type's
 * code. On Android O and later the channels "rems", "alerts" and "progress" must exist before
 * posting, and createNotificationChannels creates them. Token sync compares two stored values, the
 * local token from Firebase and the token the server last accepted, and uploads when they differ.
 */
package com.veldaro.nuba.android.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.NubaMainTabActivity;
import com.veldaro.nuba.R;
import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.model.AlertMode;
import com.veldaro.nuba.android.model.CheckType;
import com.veldaro.nuba.android.model.CheckinStatus;
import com.veldaro.nuba.android.model.Device;
import com.veldaro.nuba.android.model.EventSource;
import com.veldaro.nuba.android.model.FilterMode;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.service.ApiClient;
import com.veldaro.nuba.util.DeviceChecks;
import com.veldaro.nuba.util.DeviceInfo;
import com.veldaro.nuba.util.FormatUtils;
import com.veldaro.nuba.util.IntentFactory;
import com.veldaro.nuba.util.Logger;

public class NotificationHandler {
    /**
     * Rotating counter added to event notification ids; only nextRequestCode changes it.
     */
    private static int requestCode;

    /**
     * Shows an ongoing status notification while the user is checked in and the status notification
     * is enabled; otherwise any previous status notification is cancelled.
     *
     * @param session current application session
     */
    public void showStatusNotification(final ApplicationSession session) {
        showStatusNotification(session, ApplicationSession.getDataStore().isShowCheckedInIcon());
    }

    /**
     * Uses the fixed id -99, so each call replaces or cancels the same single status notification.
     * It is shown only when the flag is set, a status exists and its type is IN.
     */
    public void showStatusNotification(final ApplicationSession session, final boolean showCheckedInIcon) {
        CheckinStatus status = session.getCurrentStatus();
        if (showCheckedInIcon && status != null && status.getType() == CheckType.IN) {
            String message = session.getApplicationContext().getString(R.string.notification_user_status_into, status.getLocName());
            // Passing ongoing=true makes createBuilder skip the sound, and setStyle(null) drops
            // its BigTextStyle so the message shows as plain content text. The group key here is
            // the enum name "DEFAULT", not the code string "999" used by the other notifications.
            final NotificationCompat.Builder builder = createBuilder(session.getApplicationContext(), NotificationType.DEFAULT.name(), "alerts", session.getApplicationContext().getString(R.string.checkedIn), message,
                    R.drawable.status_in, R.drawable.lni_in, true).setOngoing(true).setStyle(null).setColor(ContextCompat.getColor(session, R.color.checkOut)).setPriority(NotificationCompat.PRIORITY_DEFAULT);
            final Notification notification = builder.build();
            // Assigning flags after build replaces every flag the builder set, including
            // auto-cancel, which leaves the notification ongoing and not clearable by the user.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            getCompatManager(session).notify(-99, notification);
        } else {
            getCompatManager(session).cancel(-99);
        }
    }

    /**
     * Does nothing below Android O. Each channel is created only when its id is missing, and
     * Android keeps an existing channel's settings, so changes to sound or importance made here
     * reach only devices that do not have the channel yet.
     */
    public static void createNotificationChannels(final ApplicationSession session) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                final AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                final NotificationManager manager = session.getSystemService(NotificationManager.class);
                if (manager != null) {
                    // create the channel for auto/reminder checkins if not already present
                    if (manager.getNotificationChannel("rems") == null) {
                        final NotificationChannel channel = new NotificationChannel("rems", session.getString(R.string.notification_channel_title_reminders), NotificationManager.IMPORTANCE_HIGH);
                        channel.setSound(Uri.parse("android.resource://" + session.getPackageName() + "/" + R.raw.notification), attributes);
                        channel.setDescription(session.getString(R.string.notification_channel_description_reminders));
                        channel.setBypassDnd(false);
                        manager.createNotificationChannel(channel);
                    }
                    // create the channel for all other alerts if not already present
                    if (manager.getNotificationChannel("alerts") == null) {
                        final NotificationChannel channel = new NotificationChannel("alerts", session.getString(R.string.notification_channel_title_alerts), NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription(session.getString(R.string.notification_channel_description_alerts));
                        channel.setSound(Uri.parse("android.resource://" + session.getPackageName() + "/" + R.raw.notification), attributes);
                        channel.setBypassDnd(false);
                        manager.createNotificationChannel(channel);
                    }
                    // create the channel for progress notifications
                    if (manager.getNotificationChannel("progress") == null) {
                        final NotificationChannel channel = new NotificationChannel("progress", session.getString(R.string.notification_channel_title_progress), NotificationManager.IMPORTANCE_HIGH);
                        channel.setDescription(session.getString(R.string.notification_channel_description_progress));
                        // Progress notifications are silent; buildAutoProgressNotification also
                        // clears the builder sound.
                        channel.setSound(null, null);
                        channel.setBypassDnd(false);
                        manager.createNotificationChannel(channel);
                    }
                }
            } catch (Exception e) {
                // Any failure is logged and swallowed, so callers continue without the channels.
                Log.e("LN_NotificationHandler", "Couldn't create notification channels", e);
            }
        }
    }

    /**
     * Posts one reminder under the fixed id 9911991, which the auto-checkout notification shares,
     * so each replaces whichever of the two is showing.
     */
    public static void showReminderNotification(final Context context, final CheckType checkType, final String message, final String targetMessage, final Long activityId) {
        NotificationType notificationType = NotificationType.REMINDER;
        // Only the group key depends on this choice: a null checkType gives REMINDER ("2"), IN
        // gives REMINDER_IN ("98") and any other value gives REMINDER_OUT ("99"). The icon and the
        // tap intent still use REMINDER.
        if (checkType != null) {
            notificationType = (checkType == CheckType.IN) ? NotificationType.REMINDER_IN : NotificationType.REMINDER_OUT;
        }

        final NotificationCompat.Builder builder = createBuilder(context, notificationType.getCodeString(), "rems", message, targetMessage, R.drawable.notification,
                getIconForType(NotificationType.REMINDER), false);
        // The "open" action is added only when checkType is present; the tap intent is set either
        // way.
        configureIntent(
                context,
                builder,
                9911991,
                NotificationType.REMINDER,
                null,
                (checkType == null) ? null : context.getString(R.string.notification_action_open),
                NubaMainTabActivity.class,
                "home"
        );

        if (checkType != null) {
            builder.addAction(buildCheckAction(context, 9911991, activityId, checkType, EventSource.REMINDER));
            // A check-out reminder also offers writing a note.
            if (checkType == CheckType.OUT) {
                builder.addAction(buildNoteAction(context));
            }
        }

        final Notification notification = builder.build();
        getCompatManager(context).notify(9911991, notification);
    }

    public static void showAutoCheckoutNotification(final Context context, final String title, final String message, final ResponseCode responseCode) {
        // The tap intent is tagged with REMINDER's code, as reminders are, and the note action is
        // added only when the response code is MISSING_NOTE.
        final NotificationCompat.Builder builder = createBuilder(context, NotificationType.AUTO_CHECKOUT.getCodeString(), "rems", title, message, R.drawable.notification, getIconForType(NotificationType.AUTO_CHECKOUT), false);
        configureIntent(
                context,
                builder,
                9911991,
                NotificationType.REMINDER,
                null,
                context.getString(R.string.notification_action_open),
                NubaMainTabActivity.class,
                "home"
        );

        if (responseCode == ResponseCode.MISSING_NOTE) {
            builder.addAction(buildNoteAction(context));
        }
        final Notification notification = builder.build();
        getCompatManager(context).notify(9911991, notification);
    }

    /**
     * Generic path for pushed types other than event and schedule. UNKNOWN gets the fixed
     * unknown-type texts; every other type is shown with its type's icon under the DEFAULT group.
     */
    static void showTypedNotification(final Context context, final NotificationType notificationType, final String titleString, final String mainMessage) {
        if (notificationType == NotificationType.UNKNOWN) {
            showUnknownNotification(context);
            return;
        }
        // The id is the current epoch second, so two such pushes in the same second share an id
        // and the later one replaces the earlier.
        int key = currentTimeSeconds();
        String groupKey = NotificationType.DEFAULT.getCodeString();

        String channelId = "alerts";
        // A null title falls back to the generic information title.
        final NotificationCompat.Builder builder = createBuilder(context, groupKey, channelId, (titleString == null) ? context.getString(R.string.notification_title_information) : titleString, mainMessage, R.drawable.notification, getIconForType(notificationType), false);
        postNotification(context, key, NotificationType.DEFAULT, R.drawable.notification, channelId, builder.build());
    }

    static void showEventNotification(final Context context, final Long activityId, final String displayName, String phone, final CheckType entryType, final String message) {
        // Adding the rotating counter (0 to 59) lowers clashes within one second: at second 1000
        // with counter 5 the id is 1005. It can still equal an id from a nearby second.
        int key = currentTimeSeconds() + nextRequestCode();
        final String groupKey = NotificationType.DEFAULT.getCodeString();

        final String channelId = "alerts";
        // The large icon is the in icon for IN and the out icon for every other entry type.
        final NotificationCompat.Builder builder = createBuilder(context, groupKey, channelId, context.getString(R.string.notification_title_event), message, R.drawable.notification,
                (entryType == CheckType.IN ? R.drawable.lni_in : R.drawable.lni_out), false);
        // The notification id is the request code, so each notification keeps its own activity id
        // extra under FLAG_UPDATE_CURRENT; tapping opens the stats tab.
        configureIntent(context, builder, key, NotificationType.EVENT, activityId, context.getString(R.string.notification_action_view_event), NubaMainTabActivity.class, "stats");

        // phone and displayName come from the push payload and may be missing
        if (displayName != null && phone != null) {
            // When both values are present, the action dials the number directly.
            PendingIntent callIntent = PendingIntent.getActivity(context, 0, FormatUtils.dialIntent(phone), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_input_get, context.getString(R.string.notification_action_call, displayName), callIntent).build());
        } else {
            // Otherwise the main activity gets the activity id and the extra "phone" set to 1, and
            // the label names the person when displayName is known.
            Intent intent = new Intent(context, NubaMainTabActivity.class);
            intent.putExtra("aid", activityId);
            intent.putExtra("phone", 1);
            PendingIntent callIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_input_get, (displayName != null) ? context.getString(R.string.notification_action_call, displayName) : context.getString(R.string.action_call), callIntent).build());
        }

        postNotification(context, key, NotificationType.DEFAULT, R.drawable.notification, channelId, builder.build());
    }

    static void showScheduleNotification(final Context context, final Long activityId, final Long eventId, final String title, final String message) {
        final String groupKey = NotificationType.DEFAULT.getCodeString();
        final int key = currentTimeSeconds();
        final String channelId = "alerts";
        final NotificationCompat.Builder builder = createBuilder(context, groupKey, channelId, title, message, R.drawable.notification, R.drawable.calendar, false);
        // No initial tab is passed, so this intent carries no "atab" extra.
        configureIntent(context, builder, key, NotificationType.SCHEDULE, activityId, context.getString(R.string.notification_action_view_details), NubaMainTabActivity.class, null);
        // The check action gets eventId, the schedule's "id2" value, and the notification's key, so
        // an earlier notification's action keeps its own event.
        final NotificationCompat.Action checkAction = buildCheckAction(context, key, eventId, CheckType.IN, EventSource.SCHED);
        builder.addAction(checkAction);
        // The group summary gets the calendar icon.
        postNotification(context, key, NotificationType.DEFAULT, R.drawable.calendar, channelId, builder.build());
    }

    /**
     * Passing the notification id as request code keeps each notification's check intent separate.
     * Under FLAG_UPDATE_CURRENT, intents that are equal under Intent.filterEquals and share a
     * request code collapse into one PendingIntent carrying the latest extras. The label is
     * check-in for IN and check-out otherwise.
     */
    private static NotificationCompat.Action buildCheckAction(final Context context, final int key, final Long activityId, final CheckType checkType, final EventSource eventSource) {
        final PendingIntent pendingCheckIntent = PendingIntent.getActivity(context, key, IntentFactory.createCheckIntent(context, activityId, checkType, eventSource), PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(android.R.drawable.ic_input_get, context.getString((checkType == CheckType.IN ? R.string.checkIn : R.string.checkOut)), pendingCheckIntent).build();
    }

    private static NotificationCompat.Action buildNoteAction(final Context context) {
        // Every note action uses request code 0 and the "note" tab.
        final PendingIntent pendingNoteIntent = PendingIntent.getActivity(context, 0, IntentFactory.createTabIntent(context, "note"), PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(android.R.drawable.ic_input_get, context.getString(R.string.action_write_note), pendingNoteIntent).build();
    }

    /**
     * The same PendingIntent is both the tap target and, when actionLabel is non-null, the action
     * button. The extras "as" (type code) and "aid" (activity id) are added only when a type is
     * given, and "atab" only when an initial tab is given. Callers pass the notification id as key
     * to keep the intents apart.
     */
    private static void configureIntent(final Context context, final NotificationCompat.Builder builder, final int key, final NotificationType notificationType, final Long activityId, final String actionLabel, final Class activityClass, final String initialTab) {
        final Intent intent = new Intent(context, activityClass);
        if (notificationType != null) {
            intent.putExtra("as", notificationType.code);
            intent.putExtra("aid", activityId);
        }
        if (initialTab != null) {
            intent.putExtra("atab", initialTab);
        }
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        if (actionLabel != null) {
            builder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_input_get, actionLabel, pendingIntent).build());
        }
    }

    public static void showDebugNotification(final Context context, final String title, final String message) {
        // bail if not in debug mode
        if (!Logger.isDebug()) {
            return;
        }

        try {
            // The int cast keeps only the low 32 bits of the millisecond time, so the id can be
            // negative. It serves as both the notification id and the request code.
            final int key = (int) System.currentTimeMillis();
            final NotificationCompat.Builder builder = createBuilder(context, NotificationType.DEBUG.getCodeString(), "alerts", title, message, R.drawable.notification, getIconForType(NotificationType.DEBUG), false);
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, key, new Intent(context, NubaMainTabActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            // The summary posted under DEBUG's id 66 matches this builder's group key "66".
            postNotification(context, key, NotificationType.DEBUG, R.drawable.shortcutchange, "alerts", builder.build());
        } catch (Exception e) {
            ;
        }
    }

    private static NotificationManagerCompat getCompatManager(final Context context) {
        return NotificationManagerCompat.from(context);
    }

    /**
     * msg only labels the caller in the logs. Without a local token, Firebase is asked
     * asynchronously, and on success the token is stored locally and uploaded with no
     * shouldUpdateToken check. With a local token, it is uploaded only when shouldUpdateToken
     * agrees.
     */
    public static void syncPushToken(final String msg, final Context context) {
        String localToken = ApplicationSession.userPrefs.getLToken();
        if (localToken == null) {
            // no local token yet; ask Firebase for one
            try {
                Logger.log("LN_NotificationHandler", "Push Debug", "Had no local token, had to ask for one!");
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(final InstanceIdResult iid) {
                        final String newToken = iid.getToken();
                        Logger.log("LN_NotificationHandler", "Push Debug", "Got token from Firebase: " + newToken);
                        ApplicationSession.userPrefs.setLToken(newToken);
                        uploadToken(context, newToken, AlertMode.ALL, null);
                    }
                });
            } catch (Exception e) {
                Log.e("LN_NotificationHandler", "Exception getting push token;" + e.toString(), e);
            }
        } else {
            // do we need to update server?
            if (shouldUpdateToken(context, msg, localToken)) {
                uploadToken(context, localToken, AlertMode.ALL, null);
            }
        }
    }

    private static boolean shouldUpdateToken(final Context context, final String msg, final String localToken) {
        // True only when credentials are stored and the local token differs from the one the
        // server last accepted. For example, a null server token with local "a" gives true, and
        // equal tokens give false.
        final String serverToken = ApplicationSession.userPrefs.getPToken();
        final boolean needUpdate = localToken != null && !localToken.equals(serverToken);
        final boolean result = ApplicationSession.getUserPrefs().hasCredentials() && needUpdate;
        Logger.log("LN_NotificationHandler", (result ? "Push Token Debug" : null), "Caller: " + msg + ", server: " + serverToken + ", local: " + localToken + ", update needed ? " + needUpdate + ", is logged in ? " + ApplicationSession.getUserPrefs().hasCredentials());
        return result;
    }

    /**
     * Common base for all content notifications: auto-cancel, a BigTextStyle holding the message,
     * the current time, the app color and high priority. On Android O and later the channel's
     * importance and sound take precedence over the builder's.
     */
    private static NotificationCompat.Builder createBuilder(final Context context, final String groupKey, final String channelId, final String title, String message, final int smallIcon, final int largeIcon, final boolean ongoing) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId).setAutoCancel(true);
        final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(message);
        builder.setStyle(style).setContentText(message).setWhen(System.currentTimeMillis()).setColor(context.getResources().getColor(R.color.checkOut)).setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setSmallIcon(smallIcon);
        try {
            // Decoded only for a positive resource id; a decode failure is ignored and leaves no
            // large icon.
            if (largeIcon > 0) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
            }
        } catch (Exception e) {
            ;
        }
        // A null title leaves the notification without a content title.
        if (title != null) {
            builder.setContentTitle(title);
        }

        // Ongoing notifications (the status and progress ones) get no sound.
        if (!ongoing) {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification)).setDefaults(NotificationCompat.DEFAULT_VIBRATE).setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        }
        // set the group key only where grouping is used
        if (DeviceChecks.isNougatOrLater() && groupKey != null) {
            builder.setGroup(groupKey);
        }

        return builder;
    }

    /**
     * On Nougat and later the group summary is posted first, with the type's code as id (999 for
     * DEFAULT), so every call replaces the same summary rather than adding one. The summary's
     * group key is the type's code string, and it must equal the child's group key from
     * createBuilder for Android to bundle the two. The child is then posted under key.
     */
    private static void postNotification(final Context context, final int key, final NotificationType notificationType, final int smallIcon, final String channelId, final Notification notification) {
        final NotificationManagerCompat manager = getCompatManager(context);
        // build the notification group
        if (DeviceChecks.isNougatOrLater()) {
            Notification groupNotification = buildGroupNotification(context, smallIcon, channelId, notificationType.getCodeString());
            manager.notify(notificationType.code, groupNotification);
        }
        manager.notify(key, notification);
    }

    /**
     * Only builds and returns the notification; the caller posts it. ongoing=true skips
     * createBuilder's sound, and low priority with a null sound keeps it quiet. It is grouped
     * under AUTO_CHECKOUT's "97", and message is inserted into the in- or out-progress string.
     */
    public static Notification buildAutoProgressNotification(final Context context, final CheckType checkType, final String message) {
        final String groupKey = NotificationType.AUTO_CHECKOUT.getCodeString();
        final String channelId = "progress";
        return createBuilder(context, groupKey, channelId, context.getString(((checkType == CheckType.IN) ? R.string.autoCheckinHeader : R.string.autoCheckoutHeader)),
                context.getString(((checkType == CheckType.IN) ? R.string.autoInProgress : R.string.autoOutProgress), message), R.drawable.notification,
                getIconForType(NotificationType.AUTO_CHECKOUT), true).setPriority(NotificationCompat.PRIORITY_LOW).setSound(null).build();
    }

    /**
     * Every summary uses request code 999 with the same plain intent, so all share one
     * PendingIntent that opens the main activity. GROUP_ALERT_CHILDREN keeps the summary silent,
     * so only the child notifications alert.
     */
    private static Notification buildGroupNotification(final Context context, final int smallIcon, final String channelId, final String groupKey) {
        final Intent intent = new Intent(context, NubaMainTabActivity.class);
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, NotificationType.DEFAULT.code, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d("LN_NotificationHandler", "createNotificationGroup!");
        return new NotificationCompat.Builder(context, channelId).setSmallIcon(smallIcon).setGroupSummary(true).setGroup(groupKey).setAutoCancel(true).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN).setContentTitle(context.getString(R.string.notification_group_title_default)).setContentText("").setContentIntent(pendingIntent).build();
    }

    public static void sendPendingToken(final String token) {
        // Passes the token to ApiClient.logoutDevice only when the token is non-null and
        // credentials are stored.
        if (token != null && ApplicationSession.userPrefs.hasCredentials()) {
            ApiClient.logoutDevice(token);
        }
    }

    /**
     * A null context makes this a no-op. On success the token becomes the server-known token that
     * shouldUpdateToken compares against. On error only a log line is written, so a later sync
     * still sees a mismatch and uploads again.
     */
    private static void uploadToken(final Context context, final String token, final AlertMode alertMode, final FilterMode filterMode) {
        if (context != null) {
            final Device device = buildTokenRequest(context, token, alertMode, filterMode);
            ApiClient.updateDevice(device, new TaskListener<Device>() {
                @Override
                public void onSuccess(ResponseCode responseCode, Device record, String message) {
                    ApplicationSession.userPrefs.setPToken(token);
                }

                @Override
                public void onError(ResponseCode responseCode, final String message, RestResponse restResponse) {
                    Log.e("LN_NotificationHandler", "Could not update server token: " + responseCode.name() + ((restResponse != null) ? (", message: " + restResponse.getMessage()) : ""));
                }
            });
        }
    }


    /**
     * DEFAULT, EVENT, PROMO, MESSAGE, QUESTION and UNKNOWN all fall to the default info icon.
     */
    private static int getIconForType(final NotificationType type) {
        switch (type) {
            case REMINDER:
            case REMINDER_IN:
            case REMINDER_OUT:
                return R.drawable.reminder;
            case WARNING:
                return R.drawable.warning;
            case DEBUG:
                return R.drawable.shortcutchange;
            case SCHEDULE:
                return R.drawable.calendar;
            case AUTO_CHECKOUT:
                return R.drawable.n_locauto;
            default:
                return R.drawable.info;
        }
    }

    private static void showUnknownNotification(final Context context) {
        final Resources res = context.getResources();
        // Fixed texts with the map icon, grouped under DEFAULT like the other generic pushes.
        final NotificationCompat.Builder builder = createBuilder(context, NotificationType.DEFAULT.getCodeString(), "alerts", res.getString(R.string.notification_unknown_type_title),
                res.getString(R.string.notification_unknown_type_message), R.drawable.notification, R.drawable.mapinfo, false);
        int key = currentTimeSeconds();
        postNotification(context, key, NotificationType.DEFAULT, R.drawable.notification, "alerts", builder.build());
    }

    private static int currentTimeSeconds() {
        // Epoch seconds as an int, used as notification ids.
        return (int) (System.currentTimeMillis() / 1000);
    }


    /**
     * Describes this device to the server: its UUID as text, the token, the OS release, the model,
     * the platform "ANDROID" and the two modes. uploadToken passes a null filterMode.
     */
    public static Device buildTokenRequest(final Context context, final String token, final AlertMode alertMode, final FilterMode filterMode) {
        return new Device(
                DeviceInfo.getInstance().getDeviceUuid(context).toString(),
                token,
                Build.VERSION.RELEASE,
                Build.MODEL,
                "ANDROID",
                alertMode,
                filterMode
        );
    }

    /**
     * Returns 1, 2, ... 59, then 0, 1 again; synchronized so concurrent callers each advance the
     * counter once.
     */
    private static synchronized int nextRequestCode() {
        requestCode = (requestCode + 1) % 60;
        return requestCode;
    }

}
