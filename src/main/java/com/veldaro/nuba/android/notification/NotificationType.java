/*
 * Lists the notification kinds with their numeric codes. The codes come from the "c" field of push
 * payloads and are reused as group summary ids, group keys and intent extras. toString and
 * getCodeString both return the code as text, so name() gives a different string.
 */
package com.veldaro.nuba.android.notification;

public enum NotificationType {
	DEFAULT(999),
	EVENT(1),
	REMINDER(2),
	PROMO(3),
	WARNING(4),
	MESSAGE(5),
	QUESTION(6),
	SCHEDULE(7),
	DEBUG(66),
	AUTO_CHECKOUT(97),
	REMINDER_IN(98),
	REMINDER_OUT(99),
	UNKNOWN(100);

	/**
	 * Package-private so NotificationHandler can read it directly for ids and extras.
	 */
	final int code;

	NotificationType(final int code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "" + code;
	}

	public String getCodeString() {
		return "" + code;
	}

	/**
	 * Maps a payload code back to a type. Any unlisted code, including DEFAULT's 999 and UNKNOWN's
	 * 100, gives UNKNOWN.
	 */
	public static NotificationType fromCode(final int code) {
		switch (code) {
		  case 1:
			  return EVENT;
		  case 2:
			  return REMINDER;
		  case 3:
			  return PROMO;
		  case 4:
			  return WARNING;
		  case 5:
			  return MESSAGE;
		  case 6:
			  return QUESTION;
		  case 7:
			  return SCHEDULE;
		  case 66:
			  return DEBUG;
		  case 97:
			  return AUTO_CHECKOUT;
		  case 98:
			  return REMINDER_IN;
		  case 99:
			  return REMINDER_OUT;
		  default:
			  return UNKNOWN;
		}
	}
}
