package com.mivorio.dev295341.app463461;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with a cursor (the current track) and the modes that say what plays next. Its id is
 * the class name of the screen that owns it, so two playlists with one id are the same list.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistType {
        AUTOMATIC
    }

    public enum AdvanceMode {
        MANUAL
    }

    /**
     * One generator shared by every playlist in the process.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    /** folder in the assets of the tracks that ship with the app */
    public String audioFolder;
    public String base;
    public String path;
    public String mediaFolder;
    public String sourcePath;
    public List<AudioItem> items = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex never sets it back to -1.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * True when an entry of the arrays is a link to a playlist (a .pls or .m3u URL, or the PLAYLIST
     * type): such a list is expanded by the playlist manager rather than built from the arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            // types is read at the same index as files, so it must be at least as long or this
            // throws.
            if (isPlaylistLink(files[i], types[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistLink(String file, String type) {
        // Lowercased with Locale.US and cut at the first ? or #, so "X.M3U?id=1" still counts as a
        // .m3u link.
        String path = file.toLowerCase(Locale.US).replaceFirst("[?#].*$", "");
        return AudioItem.TrackType.PLAYLIST.name().equals(type) || path.endsWith(".pls") || path.endsWith(".m3u");
    }

    /**
     * Called before playlists are compared and handed over. Every change of a playlist keeps its
     * cursor valid, so there is nothing left to check here.
     */
    public static void validateState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes the track at the index the current one; an index out of the list is ignored. */
    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored, so the cursor stays where it was rather than being
        // cleared.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Index of this very item, -1 when it is not in the list. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so an equal but separate AudioItem gives -1.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first track with this url, -1 when there is none. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, even a track whose url is null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back: to a random other track in SHUFFLE, else to the one before, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        } else {
            // From the first track or from none (-1) this goes to the last: with 3 tracks, 0
            // becomes 2.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Steps on: to a random other track in SHUFFLE, else to the next one, from the last to the first.
     * (Whether a track that ends is followed at all is the player's choice, by its repeat mode.)
     */
    public void advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        } else {
            // From none (-1) this gives 0; with 3 tracks, 2 wraps to 0.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    private void shuffle() {
        // With one track there is no other track to choose, so it stays on it.
        if (items.size() == 1) {
            currentIndex = 0;
            return;
        }
        // With a current track, draws from size - 1 and skips over it, so the same track never
        // repeats and the rest are equally likely.
        int index = random.nextInt(currentIndex < 0 ? items.size() : items.size() - 1);
        // Example with 4 tracks and current 1: a draw of 0 gives 0, 1 gives 2, 2 gives 3.
        currentIndex = currentIndex >= 0 && index >= currentIndex ? index + 1 : index;
    }

    /** Same instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Same list: the same id, though perhaps another instance or version of it. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even this playlist itself.
        return other != null && id != null && id.equals(other.id);
    }

    private static AudioItem newItem(String file, String title, String description, String type) {
        AudioItem item = new AudioItem();
        item.url = file;
        item.title = title;
        item.description = description;
        // An unknown type name throws IllegalArgumentException and a null one
        // NullPointerException.
        item.type = AudioItem.TrackType.valueOf(type);
        return item;
    }

    /** Builds a playlist from the four track arrays of a screen (files, titles, descriptions, types). */
    public static class PlaylistBuilder {
        public String storageFolder;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileNames = resources.getStringArray(files);
            String[] trackTitles = resources.getStringArray(titles);
            String[] trackDescriptions = resources.getStringArray(descriptions);
            String[] trackTypes = resources.getStringArray(types);
            // The four arrays are read in parallel; titles, descriptions and types must each be at
            // least as long as files.
            for (int i = 0; i < fileNames.length; i++) {
                // Tracks add up across calls, so calling this twice gives each array's tracks in
                // turn.
                items.add(newItem(fileNames[i], trackTitles[i], trackDescriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.audioFolder = storageFolder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied, so later fromResources calls do not change a playlist already built; the new
            // playlist has no current track.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays with each link to a playlist (.pls or .m3u) fetched and
     * replaced by the streams it lists. It runs in the playlist manager's background thread; cancel()
     * stops it from any thread.
     */
    public static class PlaylistExpander {
        /**
         * Matches lines like "File2=url" or "title2=name" in any case; the number pairs a file
         * with its title.
         */
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        private final String id;
        private final String title;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public String audioFolder;
        public String base;
        public String path;
        public String mediaFolder;
        public String sourcePath;
        public List<AudioItem> items;
        private volatile int stage = PENDING;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the loop, so isRunning is true for the whole expansion.
            stage = RUNNING;
            List<AudioItem> tracks = new ArrayList<>();
            // Stops at the first failed link or at cancel; build then returns null, though items
            // holds what was read.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem entry = newItem(files[i], titles[i], descriptions[i], types[i]);
                // Plain entries keep their own type and url as given.
                if (!isPlaylistLink(files[i], types[i])) {
                    tracks.add(entry);
                    continue;
                }
                try {
                    readListedTracks(entry, tracks);
                } catch (IOException e) {
                    // A read that fails after cancel() is the disconnect itself, so it is not
                    // counted as a failure.
                    if (!cancelled) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            }
            items = tracks;
            stage = DONE;
            return this;
        }

        /** Fetches the playlist the entry links to and adds the streams it lists (.pls or .m3u lines). */
        private void readListedTracks(AudioItem entry, List<AudioItem> tracks) throws IOException {
            // Connect and read each time out after 15 seconds.
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Published before the request so cancel() can disconnect it from another thread.
            this.connection = connection;
            try {
                // Checked again after publishing: a cancel that came before the field was set
                // found nothing to disconnect.
                if (cancelled) {
                    return;
                }
                // Any status but 200 fails the whole expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(entry.url + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // Sorted by number, so File2 comes before File10 whatever order the lines arrive
                // in.
                Map<Integer, String[]> plsEntries = new TreeMap<>();
                String extinfTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    Matcher pls = PLS_LINE.matcher(line);
                    if (pls.matches()) {
                        // A number too large for an int throws NumberFormatException, rethrown
                        // below unless cancelled.
                        Integer number = Integer.valueOf(pls.group(2));
                        if (!plsEntries.containsKey(number)) {
                            plsEntries.put(number, new String[2]);
                        }
                        // Slot 0 holds the file, slot 1 the title; a repeated key replaces the
                        // earlier value.
                        plsEntries.get(number)["file".equalsIgnoreCase(pls.group(1)) ? 0 : 1] = pls.group(3).trim();
                    } else if (line.startsWith("#EXTINF")) {
                        // The title is the text after the first comma: "#EXTINF:-1,Station" gives
                        // "Station"; with no comma the whole line is taken.
                        extinfTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.startsWith("#") && line.contains("://")) {
                        tracks.add(listedTrack(entry, line, extinfTitle));
                        // An #EXTINF title applies only to the next stream line.
                        extinfTitle = null;
                    }
                }
                // .pls entries are added after any .m3u lines read from the same response.
                for (String[] plsEntry : plsEntries.values()) {
                    // A title with no file of its number is dropped.
                    if (plsEntry[0] != null) {
                        tracks.add(listedTrack(entry, plsEntry[0], plsEntry[1]));
                    }
                }
            } catch (RuntimeException e) {
                // cancel() closes the connection under this thread, which the connection may report so
                if (!cancelled) {
                    throw e;
                }
            } finally {
                // Runs on every exit, including the early return on cancel; the field is cleared
                // so cancel() does not reach a finished connection.
                connection.disconnect();
                this.connection = null;
            }
        }

        private static AudioItem listedTrack(AudioItem entry, String url, String title) {
            AudioItem track = new AudioItem();
            track.url = url;
            // A missing or empty title falls back to the title of the entry that linked the
            // playlist.
            track.title = title != null && title.length() > 0 ? title : entry.title;
            track.description = entry.description;
            // Every listed stream becomes a LIVE_STREAM, whatever the linking entry's type.
            track.type = AudioItem.TrackType.LIVE_STREAM;
            return track;
        }

        /** The expanded playlist; null when the expansion was cancelled or a link could not be read. */
        public Playlist build() {
            // items is null only when addTracks never ran.
            if (cancelled || failed || items == null) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.audioFolder = audioFolder;
            playlist.base = base;
            playlist.path = path;
            playlist.mediaFolder = mediaFolder;
            playlist.sourcePath = sourcePath;
            // The list itself is handed over, not copied.
            playlist.items = items;
            return playlist;
        }

        public boolean isRunning() {
            return stage == RUNNING;
        }

        public boolean isPending() {
            return stage == PENDING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // The flag is set before disconnecting so the expanding thread sees it when its read
            // fails.
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, with the time it was saved, and
     * loads it back. Setting cancelMode stops a running load.
     */
    public static class PlaylistLoader {
        public enum CancelMode {
            CANCELLED
        }

        public volatile CancelMode cancelMode;
        public long savedTimeMillis;
        private Playlist playlist;
        private JSONObject json;
        private volatile boolean pending = true;
        private volatile boolean running;
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; a missing file throws FileNotFoundException. */
        public void load(Context context, String file) throws IOException {
            // Pending is cleared as the load starts, not when it ends.
            pending = false;
            running = true;
            try {
                StringBuilder text = new StringBuilder();
                InputStream in = context.openFileInput(file);
                try {
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    char[] buffer = new char[4096];
                    int count;
                    // Cancel is checked between reads of up to 4096 chars; a cancelled load leaves
                    // json null and savedTimeMillis unchanged.
                    while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    // Closing the stream also ends the reader built on it.
                    in.close();
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    // A file without savedTimeMillis throws JSONException, reported as an
                    // IOException naming the file.
                    savedTimeMillis = json.getLong("savedTimeMillis");
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(file + ": " + e.getMessage());
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file also marks the load
                // failed.
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        /** The playlist read by load (or given to the constructor). */
        public Playlist getPlaylist(Context context) throws IOException {
            // Parsed once and kept; after a cancelled load, with no playlist given, this returns
            // null.
            if (playlist == null && json != null) {
                try {
                    playlist = fromJson(json);
                } catch (JSONException e) {
                    failed = true;
                    throw new IOException(e.getMessage());
                }
            }
            return playlist;
        }

        public void save(Context context, String file) throws IOException {
            pending = false;
            running = true;
            try {
                // The time is set before writing and stays even when the write fails.
                savedTimeMillis = System.currentTimeMillis();
                // Needs a playlist given to the constructor.
                byte[] bytes = toJson(playlist, savedTimeMillis).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of this name.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException(e.getMessage());
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        private static JSONObject toJson(Playlist playlist, long savedTimeMillis) throws JSONException {
            JSONObject json = new JSONObject();
            // put with a null value stores no key; text() reads a missing key back as null, so
            // null fields survive the round trip.
            json.put("savedTimeMillis", savedTimeMillis);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("audioFolder", playlist.audioFolder);
            json.put("base", playlist.base);
            json.put("path", playlist.path);
            json.put("mediaFolder", playlist.mediaFolder);
            json.put("sourcePath", playlist.sourcePath);
            // Modes are stored by name, so renaming an enum constant stops older files from
            // loading.
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("type", item.type.name());
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // The cursor is not saved, so a loaded playlist starts with no current track.
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.title = text(json, "title");
            playlist.description = text(json, "description");
            playlist.author = text(json, "author");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.link = text(json, "link");
            playlist.audioFolder = text(json, "audioFolder");
            playlist.base = text(json, "base");
            playlist.path = text(json, "path");
            playlist.mediaFolder = text(json, "mediaFolder");
            playlist.sourcePath = text(json, "sourcePath");
            // An unknown name throws IllegalArgumentException, not JSONException.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.url = text(track, "url");
                item.title = text(track, "title");
                item.description = text(track, "description");
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                item.type = AudioItem.TrackType.valueOf(track.getString("type"));
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String text(JSONObject json, String key) {
            // isNull is true for a missing key or JSON null; optString alone would turn those into
            // "".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
