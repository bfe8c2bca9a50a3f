package com.mivorio.dev295341.app463461;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links, mail and store pages in other apps, and the app's own mivorio: links.
 */
public class IntentHelper {
    /** The store this build is published in: "google" (Google Play), "amazon" or "samsung". */
    static String store = "google";

    /**
     * Opens mivorio://Screen[/page]: Screen is a class of the app, a screen (given the page of its
     * asset folder, if any) or an action with runIntent(Context). False when there is no such class.
     */
    public static boolean handleMivorioUri(Context context, Uri uri) {
        Intent intent = new Intent();
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra("com.mivorio.dev295341.app463461.NAVIGATION_PAGE", page);
        }
        try {
            MivorioActivity.openEntry(context,
                    Class.forName(IntentHelper.class.getPackage().getName() + "." + uri.getHost()), intent);
            return true;
        } catch (ReflectiveOperationException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A start from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the URI, else the fallback URL, else tells that no app opens it. */
    public static void openUri(Context context, String uri, String fallbackUrl) {
        try {
            openUrl(context, uri);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** The intent that writes a message to an sms: or smsto: link. */
    public static Intent createIntent(Uri uri, String scheme) {
        // smsto: links are sent to; sms: and any other scheme are viewed.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        // The address goes both in the mailto: link and in EXTRA_EMAIL, so a client reading either
        // one gets it.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isAmazonStore() {
        return "amazon".equals(store);
    }

    public static boolean isSamsungStore() {
        return "samsung".equals(store);
    }

    /** The Amazon app path of a details?id=PACKAGE sublink, "" when it names no app. */
    public static String getAmazonAppId(String sublink) {
        String id = appId(sublink);
        // For example, details?id=com.x.y gives android?p=com.x.y.
        return id.length() > 0 ? "android?p=" + id : "";
    }

    /** The Samsung Apps link of a details?id=PACKAGE sublink, "" when it names no app. */
    public static String getSamsungAppsUri(Context context, String sublink) {
        String id = appId(sublink);
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : "";
    }

    private static String appId(String sublink) {
        // Only details links name an app; search?q=x gives "".
        if (!sublink.startsWith("details?")) {
            return "";
        }
        // The market: prefix only makes the sublink parse as a URI so its id query can be read. A
        // missing id gives "".
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }
}
