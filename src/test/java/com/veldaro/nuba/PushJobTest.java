/*
 * Feeds push tokens and messages straight into NubaPushService and reads the results from the
 * shadow NotificationManager. A new token is stored locally and then on the server, which is
 * checked by fetching this device. Messages are built from key and value pairs, where "c" picks
 * the type, and each notification's content and action intents are read back from their
 * PendingIntents. The last test shows that a message is dropped unless a user is logged in, a push
 * token is stored and the message has "rid".
 */
package com.veldaro.nuba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.veldaro.nuba.android.api.TaskListener;
import com.veldaro.nuba.android.model.Device;
import com.veldaro.nuba.android.model.ResponseCode;
import com.veldaro.nuba.android.model.RestResponse;
import com.veldaro.nuba.android.notification.NubaPushService;
import com.veldaro.nuba.android.service.ApiClient;
import com.veldaro.nuba.util.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Push tokens and messages. */
public class PushJobTest extends ServerTestBase {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * setupService creates the service through its lifecycle, so its callbacks can be called
     * directly.
     */
    private final NubaPushService service = Robolectric.setupService(NubaPushService.class);

    /**
     * Arguments alternate key, value; an odd count throws when the last key has no value.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    /** The shown notifications, without the group summaries. */
    private List<Notification> shown() {
        List<Notification> list = new ArrayList<>();
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Group summary notifications are skipped so counts and lookups see only the
            // per-message ones.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                list.add(n);
            }
        }
        return list;
    }

    /** The shown notification with this title or text. */
    private Notification find(String titleOrText) {
        for (Notification n : shown()) {
            if (titleOrText.equals(text(n, Notification.EXTRA_TITLE)) || titleOrText.equals(text(n, Notification.EXTRA_TEXT))) {
                return n;
            }
        }
        throw new AssertionError("not shown: " + titleOrText);
    }

    private static String text(Notification n, String key) {
        // A missing extra becomes the string "null", so it never matches a real title or text.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private static Intent intent(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void newTokenIsStoredAndSentToTheServer() throws Exception {
        logIn("5550001", "alpha1");
        // The L token is stored at once, while the P token only appears after the send, so the
        // test waits for it.
        service.onNewToken("push-1");
        assertEquals("push-1", ApplicationSession.userPrefs.getLToken());
        waitUntil(() -> "push-1".equals(ApplicationSession.userPrefs.getPToken()));

        AtomicReference<Device> stored = new AtomicReference<>();
        // Fetching this device by its UUID shows the server stored the token too.
        ApiClient.fetchDevice(DeviceInfo.getInstance().getDeviceUuid(context).toString(), new TaskListener<Device>() {
            public void onSuccess(ResponseCode status, Device device, String message) { stored.set(device); }
            public void onError(ResponseCode status, String message, RestResponse details) { }
        });
        waitUntil(() -> stored.get() != null);
        assertEquals("push-1", stored.get().getPushToken());
    }

    @Test
    public void eventScheduleAndOtherMessagesAreShownWithTheirActions() throws Exception {
        logIn("5550001", "alpha1");
        // A stored push token is needed or the message is dropped, as the last test shows.
        ApplicationSession.userPrefs.setPToken("push-1");

        service.onMessageReceived(message("rid", "1", "c", "1", "m", "Bo checked in at Pier 3", "n", "Bo Dahl",
                "ms", "5550002", "id", "77", "t", "IN"));
        Notification event = find("Bo checked in at Pier 3");
        assertEquals(context.getString(R.string.notification_title_event), text(event, Notification.EXTRA_TITLE));
        Intent view = intent(event.contentIntent);
        // Tapping an event opens the stats tab with the message type in "as" and the event's id in
        // "aid".
        assertEquals(1, view.getIntExtra("as", 0));
        assertEquals(77L, view.getLongExtra("aid", 0));
        assertEquals("stats", view.getStringExtra("atab"));
        // Action 1 is a call to the sender, whose number gets a leading "+".
        assertEquals(context.getString(R.string.notification_action_call, "Bo Dahl"), event.actions[1].title.toString());
        assertEquals("+5550002", intent(event.actions[1].actionIntent).getData().getSchemeSpecificPart());

        service.onMessageReceived(message("rid", "1", "c", "7", "h", "Shift tomorrow", "m", "Pier 3 at 08:00",
                "id", "5", "id2", "12"));
        Notification schedule = find("Shift tomorrow");
        assertEquals("Shift tomorrow", text(schedule, Notification.EXTRA_TITLE));
        assertEquals(7, intent(schedule.contentIntent).getIntExtra("as", 0));
        assertEquals(5L, intent(schedule.contentIntent).getLongExtra("aid", 0));
        Intent checkIn = intent(schedule.actions[1].actionIntent);
        assertEquals(context.getString(R.string.checkIn), schedule.actions[1].title.toString());
        assertEquals("IN", checkIn.getStringExtra("rtype"));
        assertEquals(12L, checkIn.getLongExtra("lid", -1));
        assertEquals("SCHED", checkIn.getStringExtra("source"));
        // a second schedule a second later: the first one's check-in keeps its own location
        Thread.sleep(1000);
        service.onMessageReceived(message("rid", "1", "c", "7", "h", "Shift on Friday", "m", "Harbour office at 07:00",
                "id", "6", "id2", "11"));
        assertEquals(11L, intent(find("Shift on Friday").actions[1].actionIntent).getLongExtra("lid", -1));
        // The first schedule's check-in intent still holds location 12 after the second one is
        // shown.
        assertEquals(12L, intent(schedule.actions[1].actionIntent).getLongExtra("lid", -1));

        // other types take the payload's text with a default title; unknown codes a fixed text
        service.onMessageReceived(message("rid", "1", "c", "5", "m", "Depot closed today"));
        assertEquals(context.getString(R.string.notification_title_information),
                text(find("Depot closed today"), Notification.EXTRA_TITLE));
        // A type code the app does not know is shown under the fixed unknown-type title.
        service.onMessageReceived(message("rid", "1", "c", "42", "m", "from a newer server"));
        find(context.getString(R.string.notification_unknown_type_title));
    }

    @Test
    public void messagesWithoutUserOrBeforeRegistrationAreDropped() {
        // Dropped because no user is logged in.
        service.onMessageReceived(message("rid", "1", "c", "5", "m", "logged out"));
        logIn("5550001", "alpha1");
        // Dropped because no push token is stored yet.
        service.onMessageReceived(message("rid", "1", "c", "5", "m", "not registered yet"));
        ApplicationSession.userPrefs.setPToken("push-1");
        // Dropped because the message has no "rid".
        service.onMessageReceived(message("c", "5", "m", "no receiver"));
        assertTrue(shown().isEmpty());
        // Only this message has a user, a token and "rid", so it is the single one shown.
        service.onMessageReceived(message("rid", "1", "c", "5", "m", "shown"));
        assertEquals(1, shown().size());
    }
}
