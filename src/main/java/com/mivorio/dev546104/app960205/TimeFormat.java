/*
 * Formats millisecond durations as clock-style strings, using US digits whatever the device
 * locale.
 */
package com.mivorio.dev546104.app960205;

import java.util.Locale;

/**
 * Playback times as the screens show them.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String format(int millis) {
        // Integer division drops leftover milliseconds. For example, 3725000 ms becomes 3725 s,
        // which is 1 hour, 62 % 60 = 2 minutes and 5 seconds, giving "1:02:05". 59999 ms gives
        // "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
