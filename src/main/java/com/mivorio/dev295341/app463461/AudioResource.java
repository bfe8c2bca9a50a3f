package com.mivorio.dev295341.app463461;

/**
 * The status of a stream as its Shoutcast server reports it: song title, listeners and bitrate.
 */
public class AudioResource {
    private static final AudioResource EMPTY = new AudioResource("");

    private final String songTitle;
    /** 0 when the stream is offline */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;

    AudioResource(String songTitle) {
        // A null title becomes an empty one, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared resource that stands for no info; callers compare it by reference. */
    public static AudioResource empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
