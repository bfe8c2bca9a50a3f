/*
 * Intent service that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. Every step sets a PlaylistStatus that lives in a field and is
 * also written to private shared preferences, so the static isLoading, isExpanding and isSaving
 * can read it without an instance. The playlist itself sits in a static field shared by all
 * instances. LOAD fills it, EXPAND reads it and replaces it with the expanded copy, and SAVE
 * writes it to a file. CANCEL marks the instance as cancelled and stops the running loader or
 * expander.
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

public class Radio94269_PlaylistManager extends IntentService {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is the max age when a LOAD
     * intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    private static final String ID = "Radio94269_PlaylistManager";
    public static final String KEY_ACTION_PREFIX = "com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.";
    /**
     * The broadcast actions append PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
     * PLAYLIST_SAVED or ERROR to this prefix.
     */
    public static final String KEY_ACTION_PREFIX_BROADCAST = "com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.broadcast.";
    public static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance and can be read through getLoadedPlaylist. A
     * successful LOAD or EXPAND replaces it, and SAVE writes it out.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Once true, it stays true for this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The current job's expander and loader. Volatile so the main-thread cancel paths see the
     * object the worker thread assigned.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value setStatus wrote to preferences; broadcastError and the not-loaded
     * broadcast read it from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio94269_PlaylistManager() {
        super(ID);
    }

    /**
     * Builds an explicit LOAD intent with max age 0, which loadPlaylist treats as no limit, so a
     * playlist loaded this way is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(KEY_ACTION_PREFIX + "action.LOAD", null, context, Radio94269_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when loading succeeds and it passes the age check; otherwise null,
     * with status set to STALE, NOT_FOUND or ERROR_LOADING (also when the loader fails without
     * throwing). On cancel the status is left for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Kept in the field rather than a local so onStartCommand and onDestroy can set its cancel
        // mode while load runs.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before load, so age is measured from the start of loading.
                long loadTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the loader is both cancelled and failed, this test fails and the branch below
                // still sets ERROR_LOADING.
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    // With the one-day default, a file saved two hours ago has age 7,200,000,
                    // which is ≤ 86,400,000, so it is accepted. A saved time ahead of loadTime
                    // gives a negative age.
                    long playlistAgeMillisecs = loadTime - this.loader.savedTimeMillis;
                    // A positive max age rejects playlists that are too old or dated in the future.
                    if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the playlist in
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                // This handler must come ahead of the IOException one, since FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return KEY_ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads what setStatus wrote to the same preferences file and gives UNKNOWN when the key is
     * missing. valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
     * constant.
     */
    private static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(KEY_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING counts here, and isSaving counts it too, so both are true while an expansion
        // runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist directly. The next EXPAND or SAVE uses whatever is set here.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED with the
     * filename on success. A null playlist, a null or empty filename, or an IOException from save
     * ends as ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Putting the saving loader in the field lets onDestroy and onStartCommand find it;
            // both skip setting its cancel mode while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(KEY_ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED");
                    playlistSavedIntent.addCategory("android.intent.category.DEFAULT");
                    playlistSavedIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(playlistSavedIntent);
                    // Returns so the success path does not fall through to the error status below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached for invalid arguments and, after the stack trace is printed, for a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus updatedStatus) {
        this.status = updatedStatus;
        // commit writes synchronously on this worker thread, so a getStatus call that starts after
        // this returns sees the new name.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_STATUS, updatedStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers call setStatus first to carry the right reason.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(KEY_ACTION_PREFIX_BROADCAST + "ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made here because every broadcast in onHandleIntent uses it, and onCreate runs before
        // any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The cancel mode is set only when status is not SAVING, a loader exists, and that loader
        // is still running or pending.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        // Only an expander that is still running or pending is cancelled.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives. onHandleIntent would see CANCEL
        // only after the job it is running finishes.
        if (intent != null && (KEY_ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            // As in onDestroy, a save in progress is left to finish writing.
            if (this.loader != null && this.status != PlaylistStatus.SAVING) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // onDestroy then repeats the cancel checks. The intent still goes to super and is
            // queued, and the CANCEL branch in onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist expandedPlaylist;
            String[] mp3Files;
            String[] mp3Titles;
            String[] mp3Descriptions;
            String[] mp3TrackTypes;
            String action = intent.getAction();
            if ((KEY_ACTION_PREFIX + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading is true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME");
                // An intent from createLoadIntent carries 0 here, meaning no age limit. One
                // without the extra gets the one-day default.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked before the result, so a playlist that loaded fully is
                // still dropped if a cancel came in meanwhile. The expander test also looks at any
                // expander left from an earlier EXPAND on this instance.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(KEY_ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced only on success, so a failed or
                        // cancelled load keeps the previous one.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(KEY_ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell the causes apart.
                    notLoadedIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ((KEY_ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // Callers must supply all four array resource ids. A missing extra leaves 0, and
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean autoSave = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist set by a previous LOAD or by
                // setLoadedPlaylist. With none, the outer else reports ERROR_EXPANDING with no id.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    filesResId = intent.getIntExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveToFilename = intent.getStringExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME");
                    // Auto-save needs SAVE_AFTER_EXPANDING to be true and a filename that is not
                    // the empty string. A null filename passes this test and is then rejected in
                    // savePlaylist with ERROR_SAVING.
                    if (!("".equals(saveToFilename) || !intent.getBooleanExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.SAVE_AFTER_EXPANDING", autoSave))) {
                        autoSave = true;
                    }
                    // Unlike LOAD, the cancel flag is checked before any work, so a cancelled
                    // instance skips expansion entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field so a CANCEL arriving during addTracks can call
                            // cancel on it. The remaining playlist details are copied onto it
                            // below.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander == null) {
                                expandedPlaylist = null;
                            } else {
                                mp3Files = resources.getStringArray(filesResId);
                                mp3Titles = resources.getStringArray(titlesResId);
                                mp3Descriptions = resources.getStringArray(descriptionsResId);
                                mp3TrackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = this.expander;
                                currentExpander.author = sourcePlaylist.author;
                                currentExpander.imageUrl = sourcePlaylist.imageUrl;
                                currentExpander.description = sourcePlaylist.description;
                                currentExpander.link = sourcePlaylist.link;
                                currentExpander.audioFolder = sourcePlaylist.audioFolder;
                                expandedPlaylist = currentExpander.addTracks(mp3Files, mp3Titles, mp3Descriptions, mp3TrackTypes).build();
                            }
                        }
                    }
                    // Checked after the build so a cancel that came during expansion throws the
                    // result away.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the new playlist before the broadcast and before
                        // any auto-save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(KEY_ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded copy replaces the shared playlist, so a later SAVE
                            // writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (autoSave) {
                            // Runs only after a successful expansion. Status then ends as SAVED or
                            // ERROR_SAVING, with the matching broadcast.
                            savePlaylist(expandedPlaylist, saveToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((KEY_ACTION_PREFIX + "action.SAVE").equals(action)) {
                // For valid arguments savePlaylist sets SAVING again. It writes the shared
                // playlist, so with none set the save ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME"));
            } else if ((KEY_ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
