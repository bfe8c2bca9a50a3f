package com.mivorio.dev295341.app463461;

/**
 * Receives the tags read from a track's file on the main thread; null when the file could not be read.
 */
public interface MetadataCallback {
    /**
     * Called on the main thread, so the callback may touch views directly.
     */
    void onMetadata(MediaMetadata metadata);
}
