package com.mivorio.dev295341.app463461;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its url is a web address (a live stream or a remote file) or, for a track
 * shipped with the app, a file name relative to the playlist's audio folder in the assets.
 */
public class AudioItem implements Parcelable {
    /** Kinds of track; the *_track_types arrays hold their names. */
    public enum TrackType {
        /** a file: shipped in the assets, or a remote file that can be downloaded */
        FILE,
        /** a live stream */
        LIVE_STREAM,
        /** a link to a playlist (.pls or .m3u) that lists streams */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * EMPTY has a null url, so it matches no item.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String url;
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    /** The shared item that stands for no track: it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebLink() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * An item with a null url is neither a web link nor an asset.
     */
    public boolean isAsset() {
        return url != null && !isWebLink();
    }

    public boolean isDownloadable() {
        return isWebLink() && type == TrackType.FILE;
    }

    public boolean isSameAs(AudioItem other) {
        // False when either url is null, so an item with no url is not the same even as itself.
        return other != null && url != null && TextUtils.equals(url, other.url);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(url);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            // A name the enum lacks throws IllegalArgumentException.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
