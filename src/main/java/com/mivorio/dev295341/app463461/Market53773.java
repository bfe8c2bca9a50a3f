/*
 * Opens the app's store page from a sublink resource, choosing one of three store branches through
 * IntentHelper checks. Each branch passes a native URI and a web fallback to openUri and logs a
 * Market event when a link is opened. The Market action is logged and analytics flushed in every
 * case.
 */
package com.mivorio.dev295341.app463461;

import android.content.Context;
import android.widget.Toast;

public class Market53773 {
    public void runIntent(Context parentActivity) {
        final Context appContext = parentActivity.getApplicationContext();
        String sublink = appContext.getResources().getString(R.string.Market53773_sublink);
        if (IntentHelper.isAmazonStore()) {
            String asin = IntentHelper.getAmazonAppId(sublink);
            // An empty id means the sublink gave no app id, so a toast is shown instead and no
            // event is logged.
            if (asin.length() > 0) {
                String uri = "amzn://apps/" + asin;
                IntentHelper.openUri(parentActivity, uri, "http://www.amazon.com/gp/mas/dl/" + asin);
                Analytics.logEvent("Market", uri, null);
                Analytics.logEventDetail("Market", "Amazon", null);
                Analytics.endEvent();
            } else {
                Toast.makeText(parentActivity, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentHelper.isSamsungStore()) {
            String uri = IntentHelper.getSamsungAppsUri(parentActivity, sublink);
            // Without a URI this branch opens nothing and shows no message; only the action below
            // is logged.
            if (uri != null && !uri.equals("")) {
                IntentHelper.openUri(parentActivity, uri, uri);
                Analytics.logEvent("Market", uri, null);
                Analytics.logEventDetail("Market", "Samsung Apps", null);
                Analytics.endEvent();
            }
        } else {
            String uri = "market://" + sublink;
            // details? and developer? sublinks get the http apps prefix, dev? gets the https apps
            // prefix, anything else the store root; the fallback is that prefix followed by the
            // sublink.
            String http =
                    sublink.startsWith("details?") || sublink.startsWith("developer?") ?
                            "http://play.google.com/store/apps/" :
                            (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" : "http://play.google.com/store/");
            IntentHelper.openUri(parentActivity, uri, http + sublink);
            Analytics.logEvent("Market", uri, null);
            Analytics.logEventDetail("Market", "Google Play", null);
            Analytics.endEvent();
        }
        Analytics.logAction("Market");
        Analytics.flush();
    }
}
