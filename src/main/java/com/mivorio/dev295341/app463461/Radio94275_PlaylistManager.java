/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist file, expands
 * the current playlist with tracks from string-array resources, and saves it back to a file. Each
 * step records a PlaylistStatus in a field and in private SharedPreferences, so other components
 * can poll it through the static isLoading, isSaving and isExpanding helpers. Results go out as
 * local broadcasts that carry the filename, the playlist id or the status name. The static
 * currentPlaylist links the actions: a load or an expand stores it, and a later expand or save
 * reads it, so EXPAND and SAVE rely on an earlier successful load. Cancel requests arrive through
 * onStartCommand on the main thread and set volatile flags that the worker checks.
 */
package com.mivorio.dev295341.app463461;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio94275_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.";
    /**
     * Names the private preferences file that holds only the status string under PREF_STATUS;
     * setStatus writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev295341.app463461.Radio94275.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.action.CANCEL";

    /**
     * Maximum cache age for LOAD, in milliseconds. onHandleIntent uses ONE_DAY_MS when the extra
     * is absent, and a value of zero or less accepts a file of any age.
     */
    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev295341.app463461.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of four parallel string arrays handed to the expander; a missing extra reads as
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev295341.app463461.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev295341.app463461.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev295341.app463461.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev295341.app463461.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = "com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev295341.app463461.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev295341.app463461.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When true on EXPAND, the expanded playlist is saved to EXTRA_FILENAME. It is ignored when
     * that filename is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev295341.app463461.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_ERROR = "com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
     * it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * The name passed to the superclass becomes the name of the worker thread that runs
     * onHandleIntent.
     */
    public Radio94275_PlaylistManager() {
        super("Radio94275_PlaylistManager");
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance: a later instance sees the playlist stored by
     * an earlier one, and other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The product is computed in int, which it fits, before
     * widening to long.
     */
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000;

    /**
     * Max age 0 makes the load accept the saved file whatever its age, instead of using the
     * one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio94275_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return result;
    }

    /**
     * Reads the status from preferences rather than the field, so these helpers work from any
     * component that has a context. EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough. A stale, missing or
     * failed file returns null after STALE, NOT_FOUND or ERROR_LOADING is set. A cancelled loader
     * returns null and leaves the status as the caller set it, for onHandleIntent to detect.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is read, so time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.savedTimeMillis;
                    // A negative age means savedTimeMillis is later than now, which is treated as
                    // stale rather than fresh. With maxAge 86400000, a file 90000000 ms old is
                    // stale.
                    if (maxAge <= 0
                            || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores
                        // currentPlaylist or broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Cached file is stale, set status and return.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
     * before any loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replacing the loader field lets onStartCommand and onDestroy see the saving loader; both
        // leave it uncancelled while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the fact playlist has been saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, then stores the enum name with commit, which writes synchronously,
     * so a readStatus call made right after sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet; otherwise it maps the stored name back
     * with valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Setup LocalBroadcastManager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped while the status is SAVING. The expander is cancelled in
        // any status once it is running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, ONE_DAY_MS);

                // A missing or empty filename ends with ERROR_LOADING before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading because loadPlaylist also returns null on cancel. The
                // expander is whatever an earlier EXPAND in this instance left, so its cancelled
                // state also ends this load.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Broadcast the fact playlist has been loaded.
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is stored before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The receiver gets the reason in EXTRA_STATUS, for example STALE for a file
                    // older than maxAge or NOT_FOUND for a missing one.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier load or expand; with none, it
                // ends with ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlist.id;

                Playlist expanded = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename keeps the extra's value, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    // Nothing is expanded; the cancel is the one outcome reported.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander starts from the current playlist's id and title, copies
                            // its folder, description, base and path, and then receives the four
                            // resource arrays as tracks.
                            expander.audioFolder = playlist.audioFolder;
                            expander.description = playlist.description;
                            expander.base = playlist.base;
                            expander.path = playlist.path;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel that arrives during addTracks or build still
                // discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);

                    // Broadcast the fact playlist has been expanded.
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and checks the playlist and filename for null
                // itself.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Radio94275_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Every error broadcast carries the current status name. Filename and id are added only when
     * not null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // As in onDestroy, a save in progress is left to finish writing.
                if (loader != null && status != PlaylistStatus.SAVING) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel checks on the
                // loader and the expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
