package com.mivorio.dev295341.app463461;

/**
 * Receives the result of a track-info task on the main thread; null or AudioResource.empty() means
 * nothing was found.
 */
public interface AudioResourceCallback {
    /**
     * Check for both null and AudioResource.empty() before reading any fields.
     */
    void onTrackInfo(AudioResource resource);
}
