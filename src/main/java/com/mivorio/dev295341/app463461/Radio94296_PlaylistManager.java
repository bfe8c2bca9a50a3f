/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports the outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, where the static isLoading, isSaving and
 * isExpanding helpers read it. A successful load or expand replaces the static currentPlaylist,
 * which later expand and save requests work from. Cancel intents are caught in onStartCommand on
 * the main thread, so they can stop the loader or expander while a job is still running on the
 * worker.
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

public class Radio94296_PlaylistManager extends IntentService {

	
	/**
	 * Static initializers run in textual order, and the action constants below concatenate this
	 * prefix, so it must stay declared above them.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String KEY_PREFIX = "com.mivorio.dev295341.app463461.PlaylistManager.";
	/**
	 * Preferences file shared by the instance-side setStatus and the static getStatus, so status
	 * survives between service instances.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev295341.app463461.Radio94296.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";
    /**
     * Maximum file age in milliseconds; zero or a negative value turns the age check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    
    static final String STATUS_KEY = "STATUS";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = KEY_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Static so it outlives each short-lived service instance; expand and save read it, and load,
     * expand and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;
	

    public static String getActionPrefix() {
        return "com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.";
    }
	
    /**
     * Builds an explicit intent with max age 0, so a saved file is accepted however old it is;
     * without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio94296_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE, 0L);
    	return intent;
    }
    
    private LocalBroadcastManager broadcaster;
    /**
     * These four fields are volatile because onStartCommand and onDestroy touch them on the main
     * thread while onHandleIntent runs on the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
	
	
	/**
	 * Returns null when loading was cancelled, failed, found a stale file, missing file or IO
	 * error; every case except cancellation records its own status first.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if ((loader != null)) {
			try {			
				// Taken before load so the reading time is not counted in the age. Example: now
				// 1000, saved 400, age 600; with maxAge 500 the file is STALE, and a negative age
				// from a future save time is STALE too.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed loader returns null; a failed one sets ERROR_LOADING, and the
				// caller sets the status of a cancelled one.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				else {
					long age = now - loader.savedTimeMillis;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						// file is too old; do not parse
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
	
	/**
	 * Lets other code supply the playlist that a later expand or save request will use without
	 * loading a file.
	 */
	static void setCurrentPlaylist(Playlist current) {
    	currentPlaylist = current;
    }
    
	
    /**
     * A null playlist or a null or empty file name skips the write and falls through to
     * ERROR_SAVING, as does an IOException; only success returns early with a SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && ! "".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
	    	// Saving reuses the loader field; onDestroy and cancel see the SAVING status and let the
	    	// save finish.
	    	loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra(EXTRA_FILENAME, fileName);
			        broadcaster.sendBroadcast(intent);
			        return;
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
	
    
    /**
     * The commit is synchronous, so a static status query made right after this call already sees
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		if (editor != null) {
    			editor.putString(STATUS_KEY, status.name());
    			editor.commit();
    		}
    	}
    }
    
    
	/**
	 * Sends the current status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_STATUS, status.name());
			if (fileName != null) {
				intent.putExtra(EXTRA_FILENAME, fileName);
			}
			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcaster.sendBroadcast(intent);
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		// A status read from preferences, so it reflects whichever instance last wrote it.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status =  getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status =  getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if ((sharedPrefs != null) && sharedPrefs.contains(STATUS_KEY)) {
	    	status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	    }
		return status;
	}

    
	public Radio94296_PlaylistManager() {
		super("Radio94296_PlaylistManager");
	}

	
	@Override
    public void onCreate() {
    	super.onCreate();
    	// Created before any intent is handled, since every broadcast path uses it.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
    	// A loader that is saving is left alone so the file is not cut off mid-write.
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
    		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    	}
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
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
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, one day, when the intent carries no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the null result so a cancelled load reports
					// CANCELLED_LOADING instead of a not-loaded broadcast.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, fileName);
				        broadcaster.sendBroadcast(broadcast);
					}
					else {
				        if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers calling getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
				            broadcast.putExtra(EXTRA_FILENAME, fileName);
				            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcaster.sendBroadcast(broadcast);
				        }
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Local copy so a concurrent setCurrentPlaylist cannot swap the playlist partway
				// through expanding.
				Playlist current = currentPlaylist; 
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = current.id;
		        // Each resource id defaults to 0 when the extra is missing.
		        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is asked for only when the extra is true and the name is not empty; a
				// null name still reaches savePlaylist, which rejects it.
				boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// The cancel flag stays set for the rest of this instance, so any later expand
				// request it handles also ends here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} 
				else if (current != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(current.id, current.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// copy location-related items from the current playlist before building
					    	expander.audioFolder = current.audioFolder;
					    	expander.items = current.items;
					    	expander.mediaFolder = current.mediaFolder;
					    	expander.sourcePath = current.sourcePath;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				        }
					}
				}
				
				// Expander cancellation wins over a built playlist, so a cancelled expand never
				// replaces currentPlaylist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} 
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then currentPlaylist is replaced and broadcast,
					// and only then the optional save runs, which sets SAVING and then SAVED or
					// ERROR_SAVING.
					AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
			            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcaster.sendBroadcast(broadcast);
                    }
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
    }
	
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, before IntentService queues it, so a
    	// cancel can reach work already running on the worker.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
        	// As in onDestroy, a save in progress is left to finish writing.
        	if ((loader != null) && (status != PlaylistStatus.SAVING)) {
        		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	// Stopping leads to onDestroy, which repeats the cancel checks; the cancel intent is
        	// still passed to super and queued, where onHandleIntent ignores it.
        	stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}
