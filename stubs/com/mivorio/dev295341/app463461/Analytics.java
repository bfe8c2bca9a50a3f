/* Stand-in for the analytics service the app reports to: writes each event to android.util.Log and sends nothing. */
package com.mivorio.dev295341.app463461;

import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void logEventDetail(String category, String action, String label) {
        Log.i(TAG, "detail " + category + " / " + action + " / " + label);
    }

    public static void logAction(String action) {
        Log.i(TAG, "action " + action);
    }

    public static void endEvent() {
        Log.i(TAG, "end event");
    }

    public static void flush() {
        Log.i(TAG, "flush");
    }
}
