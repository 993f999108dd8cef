/*
 * Writes info and debug lines to the Android log. The titled variant also raises a debug
 * notification through NotificationHandler when isDebug is true. logDebug is the same call as the
 * titled log.
 */
package com.veldaro.nuba.util;

import android.util.Log;

import com.veldaro.nuba.ApplicationSession;
import com.veldaro.nuba.android.notification.NotificationHandler;

/**
 * Log lines under a tag. A line with a title is also shown as a debug notification with that
 * title while debug mode is on.
 */
public class Logger {

    public static void log(String tag, String message) {
        // Concatenation turns a null message into the text "null", so Log.i always gets a string.
        Log.i(tag, "" + message);
    }

    public static void log(String tag, String title, String message) {
        // Title "GPS" and message "fix" log as "GPS;fix"; a null title logs the message alone.
        log(tag, title != null ? title + ";" + message : message);
        if (title != null && isDebug()) {
            NotificationHandler.showDebugNotification(ApplicationSession.getInstance(), title, message);
        }
    }

    public static void logDebug(String tag, String title, String message) {
        log(tag, title, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, "" + message);
    }

    /**
     * The debug flag of the app preferences; off until they exist.
     */
    public static boolean isDebug() {
        // The null check covers the time before the user preferences are set.
        return ApplicationSession.getUserPrefs() != null && ApplicationSession.getUserPrefs().isDebug();
    }
}
