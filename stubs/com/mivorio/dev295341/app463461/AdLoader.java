/* Stand-in for the banner-ad service: loads no ads and leaves the ad layout empty. */
package com.mivorio.dev295341.app463461;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void load(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
    }

    public static void reset() {
    }
}
