/*
 * An IntentService that runs LOAD, EXPAND and SAVE work intents one at a time on its worker
 * thread, records its progress as a PlaylistStatus, and reports each outcome by local broadcast.
 * LOAD reads a playlist file through a PlaylistLoader, rejects it if too old, stores it in the
 * static loadedPlaylist and notifies AudioService. EXPAND rebuilds that playlist with tracks taken
 * from four string-array resources and can then save it, and SAVE writes loadedPlaylist to a file.
 * The status is kept both in a volatile field and in private SharedPreferences, so the static
 * helpers can poll it without the service. CANCEL is caught in onStartCommand on the main thread,
 * which flags cancellation and signals the current loader and expander while the worker is busy.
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

public class Radio94300_PlaylistManager
        extends IntentService {
    /**
     * Static, so it outlives the service instance and is reachable through getLoadedPlaylist and
     * setLoadedPlaylist; EXPAND and SAVE both start from it, so a successful LOAD or a
     * setLoadedPlaylist call must come first or they fail with ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; updateStatus keeps the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so the main thread can reach the running job and cancel
     * it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and cleared nowhere in this class, so once set, later LOAD and
     * EXPAND intents handled by this instance report as cancelled.
     */
    private volatile boolean cancelled;

    public Radio94300_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio94300_PlaylistManager");
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A failed
     * load sets ERROR_LOADING even when it throws no exception; the caller sets the status of a
     * cancelled one.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent reading does not add to the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.savedTimeMillis;
                    // A max age of zero or less turns the check off, and a negative age (saved
                    // time later than now) counts as stale. Example: limit 86400000 and a file
                    // saved 25 hours ago gives age 90000000, so the status is STALE and null is
                    // returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Stale playlist
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Action and broadcast strings start with this prefix, for example prefix plus "action.LOAD";
     * the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.";
    }

    static Intent buildLoadIntent(Context c, String filename) {
        Intent intent = new Intent("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.action.LOAD", null, c, Radio94300_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check, so a playlist built from this intent loads
        // whatever its age; without the extra, onHandleIntent would use one day.
        intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Reads the persisted status, so it reflects whatever status was last committed, even after
     * the service has stopped; EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return
                (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return
                (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when no status was ever written; Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    }

    private void updateStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it; commit() writes synchronously,
        // so a readStatus right after sees the new value.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
        // with an error broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // Update the status and save the playlist
            updateStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    saved = true;

                    // Sent only once save has returned without an exception; an IOException leaves
                    // saved false and falls through to the error path below.
                    Intent local = new Intent();
                    local.setAction("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    local.addCategory("android.intent.category.DEFAULT");

                    // We put the filename in the broadcast so any receiver
                    // can decide what to do
                    local.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(local);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            // Save failed
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the status before calling;
     * filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // We broadcast errors so any receiver can decide what to do
        Intent local = new Intent();
        local.setAction("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.ERROR");
        local.addCategory("android.intent.category.DEFAULT");

        local.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            local.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            local.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(local);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast in this class can rely on
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; a running load or expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status, unlike the loader.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (workIntent != null) {
            String action = workIntent.getAction();
            if ("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.action.LOAD".equals(action)) {
                // Update the status and load the playlist
                updateStatus(PlaylistStatus.LOADING);

                // Get parameters from intent and load the playlist
                String filename = workIntent.getStringExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME");

                // Falls back to one day (86400000 ms) when the intent has no max-age extra.
                long maxAgeMillis = workIntent.getLongExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist that loaded while a
                    // cancel arrived is still reported as CANCELLED_LOADING; the expander checked
                    // may be left from an earlier EXPAND.
                    if (
                            cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())
                       ) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        // Playlist was loaded

                        if (playlist != null) {
                            Intent local = new Intent();
                            local.setAction("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            local.addCategory("android.intent.category.DEFAULT");

                            // Stored before the broadcast so a receiver calling getLoadedPlaylist
                            // sees the new playlist.
                            loadedPlaylist = playlist;

                            // We stuff filename and playlist ID in the broadcast so any
                            // receiver can decide what to do
                            local.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", filename);
                            local.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(local);
                        }
                    } else {
                        // Broadcast failure to any receiver
                        Intent local = new Intent();
                        local.setAction("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        local.addCategory("android.intent.category.DEFAULT");

                        // Carries the status loadPlaylist left, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        local.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.STATUS", status.name());

                        // We stuff filename and status in the broadcast so any
                        // receiver can decide what to do
                        local.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(local);
                    }
                } else {
                    // A null or empty filename fails without attempting a load.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    Playlist expandedPlaylist = null;

                    // Each id must name a string-array resource; a missing extra yields 0, which
                    // getStringArray cannot resolve.
                    int filesId = workIntent.getIntExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = workIntent.getIntExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = workIntent.getIntExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = workIntent.getIntExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = workIntent.getStringExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME");
                    boolean shouldSave = workIntent.getBooleanExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Saving is turned off for an empty filename; a null filename keeps the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    shouldSave = ("".equals(filename) ? false : shouldSave);

                    // Checked before the expansion so a cancel already received skips the work.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander replaces any earlier one and copies the playlist's
                            // metadata; the tracks come only from the four arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.audioFolder = playlist.audioFolder;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel during building wins even when build
                    // returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        // Playlist was expanded
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast and before loadedPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast success to any receiver
                        if (expandedPlaylist != null) {
                            Intent local = new Intent();
                            local.setAction("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            local.addCategory("android.intent.category.DEFAULT");

                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // version.
                            loadedPlaylist = expandedPlaylist;

                            // We stuff playlist ID in the broadcast so any receiver can
                            // decide what to do
                            local.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(local);
                        }

                        if (shouldSave) {
                            // Runs after the EXPANDED broadcast, moving the status to SAVING and
                            // then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Broadcast failure to any receiver
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so neither filename nor
                    // id goes in the error.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.action.SAVE".equals(action)) {
                // Update the status and save the playlist
                updateStatus(PlaylistStatus.SAVING);

                // Get parameters from intent and save the playlist
                Playlist playlist = loadedPlaylist;
                // SAVE always writes loadedPlaylist; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                String filename = workIntent.getStringExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before super queues the intent, so a CANCEL can
        // reach a job the worker is still running instead of waiting behind it.
        if (intent != null && "com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            // As in onDestroy, a save in progress is left to finish writing.
            if ((loader != null) && (status != PlaylistStatus.SAVING)) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which sends the same cancel signals again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
