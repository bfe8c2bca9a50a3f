package com.mivorio.dev295341.app463461;

/**
 * The tags of a track's file: artist, album and year (empty strings where the file has none).
 */
public class MediaMetadata {
    /**
     * The fields start empty rather than null, so a missing tag shows as blank.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
}
