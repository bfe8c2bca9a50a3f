package com.mivorio.dev295341.app463461;

/**
 * One entry of the audio cache map: the state of a URL, whether its download is kept in the cache,
 * and the name of its file in the cache directory.
 */
public class CacheItem {
    /** Download and play state of a URL; sent by name in STATUS_CHANGE broadcasts. */
    public enum CacheState {
        /**
         * The names go out in broadcasts, so renaming a constant changes what receivers get.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    /** the file name, relative to the map's directory; empty before a download is queued */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /** play position in milliseconds */
    public int progress;

    /** An entry that stands for no entry: not cached, no file, state NONE. */
    public static CacheItem empty() {
        // Each call returns a new instance, so a caller may change it without touching any other
        // entry.
        return new CacheItem();
    }
}
