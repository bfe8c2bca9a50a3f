package com.mivorio.dev295341.app463461;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Readies the links of the web page for the intents that open them in other apps.
 */
public class IntentFactory {
    /**
     * The link with its scheme in lower case, as intent filters match it. The code is the
     * caller's tag for the kind of link and does not change the link.
     */
    public static Uri prepare(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /**
     * The link an intent: URI stands for (its data, else its browser fallback); any other link as it is.
     */
    public static Uri resolve(Uri uri) throws URISyntaxException {
        if ("intent".equalsIgnoreCase(uri.getScheme())) {
            // A malformed intent: URI throws URISyntaxException to the caller.
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            if (intent.getData() != null) {
                return intent.getData();
            }
            return Uri.parse(intent.getStringExtra("browser_fallback_url"));
        }
        // Any other link only has its scheme lowered, as in prepare.
        return uri.normalizeScheme();
    }
}
