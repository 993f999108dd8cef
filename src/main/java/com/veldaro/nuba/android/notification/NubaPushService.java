/*
 * Receives Firebase push messages and token refreshes. A new token is stored as the local token
 * and handed to NotificationHandler.syncPushToken. Each message is dropped unless its "rid" parses
 * and matches stored credentials and a server-known token exists. The "c" category then selects
 * event, schedule or generic display, and payload fields that are missing or malformed fall back
 * to defaults.
 */
package com.veldaro.nuba.android.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.android.model.CheckType;

import java.util.Map;

public class NubaPushService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		ApplicationSession.userPrefs.setLToken(token);
		NotificationHandler.syncPushToken("onNewToken", this.getApplicationContext());
	}

	@Override
	public void onMessageReceived(final RemoteMessage message) {
		final Map<String, String> params = message.getData();
		Long rid = null;
		try {
			// Long.parseLong throws NumberFormatException for a missing value too, so an absent
			// "rid" leaves rid null.
			rid = Long.parseLong(params.get("rid"));
		} catch (NumberFormatException nfe) {
			;
		}
		final ApplicationSession session = (ApplicationSession) getApplication();
		// Messages without an id, or while no credentials are stored, are dropped.
		if (rid == null || !session.hasCredentials(rid)) {
			Log.e("LN_NubaPushService", "invalid notification, " + rid + " not logged in.");
			return;
		}
		// The server-known token is set only after a successful upload; until then every message
		// is ignored.
		if (ApplicationSession.userPrefs.getPToken() == null) {
			Log.e("LN_NubaPushService", "no push token registered, or old token not unregistered.");
			return;
		}

		final String heading = params.get("h");
		final String mainMessage = params.get("m");
		final String name = params.get("n");
		final String category = params.get("c");

		// A missing or non-numeric category gives DEFAULT, and a numeric but unlisted one gives
		// UNKNOWN.
		final NotificationType notificationType = parseNotificationType(category);

		// EVENT and SCHEDULE need a message; without one they fall through to the generic path.
		if (matchesType(NotificationType.EVENT, notificationType, mainMessage)) {
			//
			// EVENT notification
			//
			final String phone = params.get("ms");
			final String aId = params.get("id");
			final String typeName = params.get("t");
			// A missing or non-numeric id becomes 0, and a missing or unrecognized "t" becomes IN.
			final long id = parseId(aId);
			final CheckType entryType = parseEntryType(typeName);
			NotificationHandler.showEventNotification(getApplicationContext(), id, name, phone, entryType, mainMessage);
		} else if (matchesType(NotificationType.SCHEDULE, notificationType, mainMessage)) {
			//
			// SCHEDULE notification
			//
			final String aId = params.get("id");
			final String sId = params.get("id2");
			final long activityId = parseId(aId);
			final long scheduleId = parseId(sId);
			NotificationHandler.showScheduleNotification(getApplicationContext(), activityId, scheduleId, heading, mainMessage);
		} else {
			//
			// all other notifications handled generically
			//
			NotificationHandler.showTypedNotification(getApplicationContext(), notificationType, heading, mainMessage);
		}
	} // onMessageReceived

	private NotificationType parseNotificationType(final String category) {
		NotificationType type = NotificationType.DEFAULT;
		if (null != category) {
			try {
				final int code = Integer.parseInt(category);
				type = NotificationType.fromCode(code);
			} catch (Exception e) {
				; // fall back to defaults
			}
		}
		return type;
	}

	private CheckType parseEntryType(final String entryType) {
		// CheckType.valueOf matches the exact constant name, so "OUT" gives OUT while "out" falls
		// back to IN.
		CheckType type = CheckType.IN;
		if (null != entryType) {
			try {
				type = CheckType.valueOf(entryType);
			} catch (Exception e) {
				; // fall back to defaults
			}
		}
		return type;
	}

	private Long parseId(final String text) {
		// Returns 0 instead of null, so callers can unbox the result safely.
		Long id = 0L;
		if (null != text) {
			try {
				id = Long.parseLong(text);
			} catch (Exception e) {
				; // fall back to defaults
			}
		}
		return id;
	}

	private boolean matchesType(final NotificationType test, final NotificationType type, final String mainMessage) {
		// True only when a message is present and the parsed type is the one tested.
		return (mainMessage != null && type != null && (type == test));
	}
}
