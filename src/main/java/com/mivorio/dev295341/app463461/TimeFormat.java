package com.mivorio.dev295341.app463461;

import java.util.Locale;

/**
 * Formats a playback position.
 */
public class TimeFormat {
    /** The position in milliseconds as minutes and seconds, "m:ss". */
    public static String format(int ms) {
        int seconds = ms / 1000;
        // Minutes are not capped at 60: 3,725,000 ms gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
