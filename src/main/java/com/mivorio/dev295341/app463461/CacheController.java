package com.mivorio.dev295341.app463461;

/**
 * What the screens ask of the audio cache: download, cancel and delete files of URLs, and keep each
 * URL's state, play position and cached flag.
 */
public interface CacheController {
    /** Told of each change of a URL's state. */
    interface CacheCallback {
        void onStatusChanged(String fromURL, CacheItem.CacheState state);
    }

    void setCurrentFile(String fileName);

    void setState(String fromURL, CacheItem.CacheState state);

    /**
     * progress is a play position in milliseconds, as CacheItem.progress holds it.
     */
    void setProgress(String fromURL, int progress);

    boolean queueDownload(String fromURL);

    void cancelDownload(String fromURL);

    boolean deleteCachedFile(String fromURL);

    CacheItem getItem(String fromURL);

    boolean hasEntry(String fromURL);

    boolean isInCache(String fromURL);

    String getFilePath(String fromURL);
}
