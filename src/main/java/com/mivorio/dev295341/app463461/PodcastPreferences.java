package com.mivorio.dev295341.app463461;

import android.content.Context;

/**
 * The player's settings.
 */
public class PodcastPreferences {
    /** The player's audio source; streaming is the only one. */
    public static SourceType getSourceType(Context context) {
        // The context is not read; the answer never depends on settings.
        return SourceType.STREAM;
    }
}
