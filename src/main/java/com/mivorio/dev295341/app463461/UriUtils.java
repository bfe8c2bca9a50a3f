package com.mivorio.dev295341.app463461;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells the kinds of links apart and gives their display forms.
 */
public class UriUtils {
    /** The app's own links, mivorio://Screen[/page], handled by IntentHelper.handleMivorioUri. */
    public static boolean isMivorioUri(Uri uri) {
        // The scheme is compared ignoring case. A relative URI has a null scheme and gives false.
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The link as a reader would write it, with its escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its http:// or https:// prefix. */
    public static String toDisplayText(String url) {
        return url.replaceFirst("(?i)^https?://", "");
    }

    /** A tel: link with only the dialable characters of its number. */
    public static Uri toPhoneUri(Uri uri) {
        // Only dialable characters such as digits, + * and # are kept: "555 12-34" gives
        // "5551234".
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
