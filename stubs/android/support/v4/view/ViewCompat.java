/* Stand-in for the support library's ViewCompat: the called member, the framework method of the same name. */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        // No pre-16 fallback.
        view.postInvalidateOnAnimation();
    }
}
