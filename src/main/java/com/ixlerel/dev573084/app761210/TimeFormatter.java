package com.ixlerel.dev573084.app761210;

import java.util.Locale;

/**
 * Formats a play position for the player's time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** @return "m:ss", or "h:mm:ss" from one hour on */
    public static String format(int millis) {
        // The value truncates to whole seconds. 3,725,999 ms gives "1:02:05", and 59,999 ms gives
        // "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
