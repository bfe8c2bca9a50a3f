package com.mivorio.dev295341.app463461;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of a style that the screen's theme names through an attribute, such as the
 * toolbar theme.
 */
public class ThemeUtils {
    /** The resource id the theme attribute points at, 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final resource. A plain value
        // that is not a resource leaves resourceId 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the style laid over its theme. */
    public static Context getThemedContext(Context context, int style) {
        // The style's attributes override the context's theme, and everything else comes from the
        // wrapped context.
        return new ContextThemeWrapper(context, style);
    }

    public static int getPrimaryColor(Context context) {
        // Gives 0, a fully transparent colour, when the theme has no colorPrimary.
        return getColor(context, android.R.attr.colorPrimary, 0);
    }

    /** The accent colour of the context's theme, or fallback when it has none. */
    public static int getToolbarAccentColor(Context context, int fallback) {
        return getColor(context, android.R.attr.colorAccent, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // The attribute is read from this context's theme, so pass a themed context to read a
        // sub-style.
        int color = values.getColor(0, fallback);
        // The TypedArray goes back to the pool and must not be read after this.
        values.recycle();
        return color;
    }
}
