/* Stand-in for the support library's ContextCompat: the called members, each the framework method of the same name. */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // No pre-26 startService fallback.
        context.startForegroundService(intent);
    }
}
