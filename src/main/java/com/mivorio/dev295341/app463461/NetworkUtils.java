package com.mivorio.dev295341.app463461;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state the cache goes by, read from the app's ConnectivityManager.
 */
public class NetworkUtils {
    /** True when the device has a connected network. */
    public static boolean isAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, so null counts as
        // offline.
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True on an unmetered network (Wi-Fi): downloaded files are kept in the cache only then. */
    public static boolean isCachingAllowed() {
        // Checked only once a network is connected, so with no network this is false whatever the
        // meter state.
        return isAvailable() && !connectivity().isActiveNetworkMetered();
    }

    /** True when queued downloads may start by themselves: whenever the device is connected. */
    public static boolean isAutoDownloadEnabled() {
        return isAvailable();
    }

    private static ConnectivityManager connectivity() {
        // Looked up on every call rather than kept, and no Context is needed from the caller.
        return (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
