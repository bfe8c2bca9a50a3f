package com.mivorio.dev295341.app463461;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The theme of a screen and the app's name.
 */
public class ThemeHelper {
    /** The theme resource of the activity (its own, else the app's), 0 when none is set. */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                // getThemeResource gives the activity's own theme, else the application's theme.
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: the app's theme below.
            }
        }
        // Contexts that are not activities, and activities not found in the package, use the app's
        // theme; 0 when none is set.
        return context.getApplicationInfo().theme;
    }

    /** The app's name as the launcher shows it. */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
