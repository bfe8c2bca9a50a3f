package com.mivorio.dev295341.app463461;

import android.app.ActivityThread;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: each URL's entry (state, cached flag, file name, play position). Downloads are
 * filed under the map's directory. Saved to and loaded from a cache file by AudioCacheSaver and
 * AudioCacheLoader, so the methods are safe to call from their threads.
 */
public class AudioCacheMap {
    /** Told whether the file of a URL was deleted. */
    public interface DeleteCallback {
        void onDeleted(String fromURL, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheController.CacheCallback statusCallback;
    DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Sets the state, adding an entry for a new URL; a change is told to the status callback. */
    public void setState(String fromURL, CacheItem.CacheState state) {
        // The status callback is read into a local and called outside the lock, so the map's lock
        // is not held while it runs.
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(fromURL);
            changed = item.state != state;
            item.state = state;
        }
        CacheController.CacheCallback callback = statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(fromURL, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String fromURL) {
        return getItem(fromURL).state;
    }

    public synchronized void setProgress(String fromURL, int progress) {
        entry(fromURL).progress = progress;
    }

    public synchronized void setInCache(String fromURL, boolean inCache) {
        entry(fromURL).cached = inCache;
    }

    public synchronized boolean isInCache(String fromURL) {
        return getItem(fromURL).cached;
    }

    /** The full path of the URL's file, or "" when it has none. */
    public synchronized String getFilePath(String fromURL) {
        String name = getItem(fromURL).filePath;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** The folder downloads are filed in: audio_cache in the app's files folder. */
    public String getDirectory() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
    }

    /** A file name for the URL: its last segment after a hash of the whole URL, so names don't clash. */
    public String createFileName(String fromURL) {
        // For example, a URL whose hash is 255 and whose last segment is a.mp3 gets ff_a.mp3. A
        // negative hash gives eight hex digits.
        return Integer.toHexString(fromURL.hashCode()) + "_" + URLUtil.guessFileName(fromURL, null, null);
    }

    public synchronized void setFileName(String fromURL, String fileName) {
        entry(fromURL).filePath = fileName;
    }

    /** The URL's entry, or an empty one when there is none. */
    public synchronized CacheItem getItem(String fromURL) {
        CacheItem item = items.get(fromURL);
        // The returned item is the live entry or the shared empty one, so callers must not change
        // it; use the setters instead.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String fromURL) {
        return items.containsKey(fromURL);
    }

    /** Takes in copies of the other map's entries; they replace entries for the same URL. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem copy = new CacheItem();
                copy.state = item.state;
                copy.cached = item.cached;
                copy.filePath = item.filePath;
                copy.progress = item.progress;
                copies.put(entry.getKey(), copy);
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Format: the entry count, then for each entry the URL, state name, cached flag, file name and
     * progress. read expects the same order. writeUTF throws UTFDataFormatException for a string
     * over 65535 encoded bytes.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    /**
     * Adds to the entries already here and replaces those with the same URL. A state name the enum
     * lacks throws IllegalArgumentException and a file cut short throws EOFException; entries read
     * before that stay.
     */
    synchronized void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            String fromURL = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            items.put(fromURL, item);
        }
    }

    /**
     * Callers hold the lock. A new URL gets an entry that stays in the map.
     */
    private CacheItem entry(String fromURL) {
        CacheItem item = items.get(fromURL);
        if (item == null) {
            item = new CacheItem();
            items.put(fromURL, item);
        }
        return item;
    }
}
