/*
 * A helper for formatting durations, with no state and no instances.
 */
package com.allevan.music.burnaboy;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour up. 65,000 gives "1:05". */
    static String format(int millis) {
        // Negative input is clamped to zero and part seconds are dropped. For example, 3,725,999
        // ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, formatted as 1:02:05.
        // Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
