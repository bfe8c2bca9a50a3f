/*
 * Static state shared by interstitial helpers: a receiver of playback state broadcasts captures
 * the playing item on pause, but only while itemPending is set, clearing the flag after one
 * capture.
 */
package com.mivorio.dev295341.app463461;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase {
    static AudioItem currentItem;
    static LocalBroadcastManager broadcastManager;
    static AudioServiceReceiver audioReceiver;
    /**
     * Arms a one-shot capture; the receiver clears it on the first Paused broadcast it handles.
     */
    static boolean itemPending;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && "com.mivorio.dev295341.app463461.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                // The STATE extra names a PlaybackState constant; only Paused with itemPending set
                // changes anything, and every other state leaves currentItem untouched.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev295341.app463461.extra.STATE"))) {
                    case Preparing:
                    case Stopped:
                    case Playing:
                        break;
                    case Paused:
                        // remember the item that was playing when playback was paused
                        if (InterstitialHelperBase.itemPending) {
                            InterstitialHelperBase.currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev295341.app463461.extra.CURRENT_ITEM");
                            InterstitialHelperBase.itemPending = false;
                            return;
                        }
                        break;
                    default:
                        return;
                }
            }
        }
    }
}
