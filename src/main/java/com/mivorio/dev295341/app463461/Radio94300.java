/*
 * Shows a list of radio tracks and drives their playback. It binds to AudioService for playback
 * and to AudioCacheService for cached files, and it keeps its own playlist field in step with the
 * list the playback service holds. The list is either built directly from resource arrays or
 * loaded and expanded by Radio94300_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver, which swaps the list in and resyncs the service and the cache.
 * AudioServiceReceiver turns playback broadcasts into title, time and button changes. The long-tap
 * menu leads to track info dialogs, sharing, downloads and setting sounds, each behind its own
 * permission flow. onStart binds and registers everything that onStop later unbinds and
 * unregisters.
 */
package com.mivorio.dev295341.app463461;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that owns the local playlist, the list view and the play, pause and stop buttons. It
 * receives button clicks through View.OnClickListener and row taps and long-tap menus through the
 * two AudioListAdapter listener interfaces. The playlist field is handed to the bound
 * AudioService, and after a connection or a load it may be replaced by the service's own instance.
 * Almost all service work goes through startService intents, while state is read directly from the
 * bound service object.
 */
public class Radio94300 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.OnTrackPlayListener, AudioListAdapter.OnTrackMenuListener {

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable passes it
	 * this activity and the "material" string.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	/**
	 * Returns "radio_event": the lowercased "Radio" with the suffix appended. The call sites below
	 * do not use the returned value.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	private static boolean ONLY_SET_RINGTONE_ON_PHONE = true;

	/** Allows the "Share" option to be inserted into the item menu (long tap menu). */
	private boolean shareEnabled = true;
	
	/** Allows the "Set as Ringtone" option to be inserted into the item menu (long tap menu). */
	private boolean ringtoneEnabled = false;
	
	/** Allows the "Set as Notification Sound" option to be inserted into the item menu (long tap menu). */
	private boolean notificationEnabled = false;
	
	/** Allows the "Set as Alarm Sound" option to be inserted into the item menu (long tap menu). */
	private boolean alarmEnabled = false;
	
	/** Shows the "Share" action in the options menu. */
	private boolean shareActionEnabled = true;
	
	/** A local or remote playlist. */
	private Playlist playlist;
	
	/** Thread-safe handler for posting UI runnables. */
	private final Handler handler = new Handler();
		
	/** The source type. */
	private SourceType sourceType = SourceType.STREAM;
	
	/** Shows toast messages. */
	private Toast toast = null;
	
	/** The accent color selected for this theme. */
	private int accentColor = -536870913;
	
	/** The accent color for the toolbar. */
	private int toolbarAccent = -536870913;
	
	/** The status text to display in the title bar. */
	private String statusText;

	/** The playlist view. */
	protected RecyclerView recyclerView;
	
	/** The layout manager. */
	protected LinearLayoutManager layoutManager;
	
	/** Service binding flag. */
	private boolean serviceBound = false;
    
	/** Service binding flag. */
	private boolean serviceBinding = false;
    
    /** The playback service. */
    private AudioService audioService;
    
    /** The cache service. */
    private AudioCacheService audioCacheService;
    
    /** Cache service binding flag. */
    private boolean cacheBound;
    
    /**
     * Only ever set to null, which happens when the cache service disconnects.
     */
    private CacheController cacheController;
    
    /**
     * True when the resource arrays describe a list the playlist manager has to load and expand.
     * onCreate uses it to choose between a LOAD request and a list built from resources, onStop
     * uses it to decide whether to ask for a save, and onRestart uses it to decide whether to
     * reset AdLoader. It is saved under PlaylistIsExpandable, so a restored activity keeps the
     * saved value.
     */
    private boolean playlistExpandable;
    
	/** Play time display text view. */
	private TextView timeText;

	/** The seek bar. */
	private SeekBar seekBar;
	
	/** Current state text view. */
	private TextView titleText;

	/** Play button. */
	private ImageButton playButton;
	
	/** Pause button. */
	private ImageButton pauseButton;
	
	/** Stop button. */
	private ImageButton stopButton;

	/** Set while the activity is retained for a configuration change. */
	private boolean configChanging;	
	
	/** Receiver for playback notifications. */
	private AudioServiceReceiver audioReceiver;
	
	/** Receiver for ringtone changed notifications. */
	private SetRingtoneReceiver ringtoneReceiver;
	
	/** Receiver for playlist manager notifications. */
	private PlaylistManagerReceiver playlistReceiver;
	
	// Track info dialog variables.	
	int themeResId = Color.WHITE;
	/**
	 * This field and the trackInfo strings below hold the text for track info dialog 2.
	 * showTrackInfo fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate
	 * carry them across re-creation, so a reopened dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being looked up. Context menu case 6 sets it before showDialog(3),
	 * and onPrepareDialog reads it there. While it is non-null, onCreate asks for a playlist with
	 * a zero maximum age, so the lookup works on fresh list data.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo and resetTrackInfoState clear it.
	 */
	AutoPlayTaskRunner trackInfoTask;
	/**
	 * Inflated in onCreateDialog(2) and null until then. onPrepareDialog, onSaveInstanceState and
	 * updateTrackInfoViews all skip their view work while it is null.
	 */
	private View trackInfoView;
	/**
	 * True from the moment showTrackInfo opens dialog 2 until OK or cancel closes it.
	 * onPrepareDialog fills the views only while it is set, and onSaveInstanceState saves the
	 * scroll position only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live scroll
	 * view, onCreate restores it, and onPrepareDialog reapplies it through a posted scrollTo.
	 * Fresh info resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * isNewBadHtml compares a stream URL against this value, and a live stream lookup starts only
	 * when they differ. It is saved and restored under its own key. It is volatile because the
	 * field can be read from more than one thread.
	 */
	volatile  String lastBadHtml;
	
	/** The broadcast manager. */
	private LocalBroadcastManager broadcastManager;
	
	/** Show refresh item when service starts. */
	private boolean refreshPending;
	
	/** Start the refresh progress once the refresh item exists. */
	private boolean progressStartPending;
	
	/** Refresh item. */
	private MenuItem refreshMenuItem;
	
	/** Automatically play the playlist. */
	private boolean autoPlayPending;
	
	/** Automatically play the track at the specified index. */
	private int autoPlayTrack = -1;
	
	/** Synchronizes the cache state with the playlist. */
	private CacheSyncTask cacheSyncTask;
	
	/** Defers requested operation until permission has been granted. */
	private int pendingRequestType = -1;
	
	/** Defers requested operation until permission has been granted. */
	private int pendingRequestTrack = -1;
	
	/**
	 * Stores the request in the pending fields first, so the dialog listeners and
	 * onRequestPermissionsResult can find the track later. The type value 1, 2 or 3 chooses
	 * ringtone, notification or alarm, and the same value is used as the permission request code.
	 * Without the storage permission, the code either shows a rationale dialog or requests the
	 * permission directly. With it, the sound is set at once and the pending request is cleared.
	 */
	private void startSetSound(int type, int selection) {
		pendingRequestType = type;
		pendingRequestTrack = selection;
		// On platforms where this check returns granted, the call goes straight to the else branch
		// and no dialog is shown.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        // True when the system wants an explanation first. The request is then made only after
	        // the user taps OK in showPermissionDialog.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	String message = getString(R.string.file_save_permission_request);
	        	showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is pendingRequestType, so
								// onRequestPermissionsResult can map the code back to the sound
								// type with its switch.
								ActivityCompat.requestPermissions(Radio94300.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								// Let the request handler clear the pending operation.
								break;
							// Cancel, and any button other than OK, clears the request, so a later
							// permission result cannot act on a stale track index.
							case DialogInterface.BUTTON_NEGATIVE: // Fall through. 
							default:
								// User doesn't want to grant permission - clear pending request.
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
	        	}, new DialogInterface.OnCancelListener() {
					// Dismissing the dialog with back or an outside tap fires this listener
					// instead of onClick. Without it, the pending fields would stay set.
					@Override public void onCancel(DialogInterface dialog) {
						// User doesn't want to grant permission - clear pending request.
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
	        	});
	        } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    type);
	            // Let onRequestPermissionsResult() clear the pending request.
	        }
		} else {
			// We have permission already.  No need to make additional requests.
			switch (type) {
				// Any type other than 1, 2 or 3 sets nothing, but the pending request is still
				// cleared below.
				case 1: setRingtoneOrSound(selection, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setRingtoneOrSound(selection, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setRingtoneOrSound(selection, RingtoneManager.TYPE_ALARM); break;
			}
			
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}
	
	/** Handles permission results. */
	@Override public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
	    // requestCode is the type that startSetSound passed, so 1 is ringtone, 2 is notification
	    // and 3 is alarm. The track comes from pendingRequestTrack, which was stored before the
	    // request. For example, type 2 with track 5 that is granted sets track 5 as the
	    // notification sound. Other codes go to the base class.
	    switch (requestCode) {
	    	case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        } 		
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        } 		
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        } 		
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
	    
		// Clear the pending request.
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}
	
    /** Callback for audio service connection. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
    	// Runs when the bind from onStart or playTrack completes. It takes the service object from
    	// the LocalBinder, refreshes the controls, restarts the paused blinker, reconciles the two
    	// playlists and then starts any auto-play that setupAdapter could not start because the
    	// service was not yet bound.
    	@SuppressWarnings("unchecked")
    	@Override 
        public void onServiceConnected(ComponentName className, IBinder service) {
    		// serviceRef.get() may yield null, which is why each use below checks audioService
    		// first. refreshPlaybackUi also returns early on null.
    		audioService = ((LocalBinder<AudioService>) service).serviceRef.get();
    		serviceBound = true;
    		
    		refreshPlaybackUi();
			
			// When the service is paused on this activity's list, the time text blinks again, as
			// it does after a PAUSED broadcast.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
    		}
			
			// If the service holds an empty list, it is given ours. If it holds the same list, our
			// field adopts the service's instance, so both sides and the adapter share one object
			// with one current index and state. A different non-empty list in the service is left
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
    			if (serviceList == null || serviceList.size() == 0) {
    				// Service doesn't have a playlist - give it ours.
    				audioService.setPlaylist(playlist);
    				audioService.playerType = 3;
    				audioService.setAutoStart(false);
    				
    			} else if (playlist.isSamePlaylist(serviceList)) {
        			// Adopt the service's playlist.
        			playlist = serviceList;
        			audioService.playerType = 3;
    				audioService.setAutoStart(false);

    				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.setPlaylist(serviceList);
        			}
        		}

				// Start any pending auto-play, only when the service is stopped or paused on another
				// playlist, as in setupAdapter.
				boolean startsTrack = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A specific track from the launching intent takes priority over playing from the
				// start. Both flags are cleared even when nothing starts, so auto-play is tried
				// only once per creation.
				if (autoPlayTrack >= 0) {
					if (startsTrack) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					
				} else if (autoPlayPending) {
					if (startsTrack) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
    	}

    	// Only the flag is cleared; audioService keeps its reference until onDestroy.
    	@Override public void onServiceDisconnected(ComponentName className) {
    		serviceBound = false;
    	}
    };
	
    /**
     * The cache sync needs the bound cache service and the list: it starts from whichever of the
     * two comes last, unless one is still running.
     */
    private void startCacheSync() {
    	// An AsyncTask instance can be executed only once, so each sync uses a new CacheSyncTask.
    	// A finished task is replaced, and a task that is pending or running blocks a new one. The
    	// activity field is set before execute because doInBackground reads the playlist and both
    	// services through it.
    	if (cacheBound && playlist != null
    			&& (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
    		cacheSyncTask = new CacheSyncTask();
    		cacheSyncTask.activity = Radio94300.this;
    		cacheSyncTask.execute();
    	}
    }
	
    /** Callback for audio cache connection. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	// Called when the cache bind from onStart completes. setCurrentFile and loadAndMerge both
    	// run before startCacheSync, so the sync task reads the cache service after both calls. If
    	// the playlist is still null here, the sync waits until a playlist broadcast calls
    	// startCacheSync.
    	@SuppressWarnings("unchecked")
		@Override 
        public void onServiceConnected(ComponentName className, IBinder service) {
    		audioCacheService = 
    				((LocalBinder<AudioCacheService>) service).serviceRef.get();
    		cacheBound = true;
    		
    		audioCacheService.setCurrentFile("audio_cache.dat");
    		audioCacheService.loadAndMerge("Radio94300_cache.dat");
    		
    		startCacheSync();
    	}

    	// Clearing cacheBound stops startCacheSync from starting new syncs, and it stops onStop
    	// from unbinding a connection that is already gone.
    	@Override public void onServiceDisconnected(ComponentName className) {
    		cacheBound = false;
    		cacheController = null;
    	}
    };
	
    /** Show UI indicating audio is paused. */
    private Blinker blinker = new Blinker(new Runnable() {
    	// Each run flips the time text between visible and invisible. textBlinkOn starts as false,
    	// so the first run hides the text and the second shows it again. The Preparing, Playing
    	// and Stopped broadcasts stop the blinker and force the text visible, so it never stays
    	// hidden.
    	@Override public void run() {
			if (timeText != null) {
				if (textBlinkOn) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				
				textBlinkOn = !textBlinkOn;
			}
    	}
    });
    
    /** The blinker toggle flag. */
    private boolean textBlinkOn = false;
    
    /** Gets progress info from the audio service and updates the UI. */
    private Runnable progressUpdater = new Runnable() {
		// Reads the position from the bound service, updates the seek bar and the time text, and
		// reposts itself after 1000 ms only while the service reports that it is playing. The
		// chain therefore ends on its own after a pause or stop. refreshPlaybackUi starts the
		// chain and onStop removes it.
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
		    		int position = audioService.getPosition();
		    		// A position of -1 is shown as "0:00" instead of being formatted.
		    		if (position != -1) {
			    		seekBar.setProgress(position);
			    		setTimeText(TimeFormat.format(position));
		    		} else {
			    		seekBar.setProgress(position);
			    		setTimeText("0:00");
		    		}
		    		
		    		if (audioService.isPlaying()) {
		    			// The repost goes through whichever view exists, the seek bar or else the
		    			// time text. onStop removes callbacks only from timeText.
		    			seekBar.postDelayed(progressUpdater, 1000);
		    		}
				} else {
		    		int position = audioService.getPosition();
		    		if (position != -1) {
			    		setTimeText(TimeFormat.format(position));
		    		} else {
			    		setTimeText("0:00");
		    		}
		    		
		    		if (audioService.isPlaying()) {
		    			timeText.postDelayed(progressUpdater, 1000);
		    		}
				}
			}
		}
    };
    
	/** Shows the selected track on the title bar. */
	private void setTitleText(String title) {	    

		// Get it here in case we need it later.
		statusText = title;

		// The view is looked up lazily because onStop and playTrack clear titleText. statusText is
		// stored first, so the text survives in the saved state even when the view is missing.
		if (titleText == null) {
			titleText = (TextView) findViewById(
					R.id.track_title);
		}
		
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	/** Shows progress on the time display counters. */
	private void setTimeText(String time) {
		// Same lazy lookup as setTitleText. The field stays null if the layout has no time_current
		// view.
		if (timeText == null) {
    		timeText = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeText != null) {
			timeText.setText(time);
		}
	}
	
	/** Builds the "listening to" text for the specified item. */
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (details)" from the non-empty parts. Examples: artist A, album B and year
		// 1999 give "T (A, B, 1999)"; only year 1999 gives "T (1999)"; album B and year 1999 give
		// "T (B, 1999)"; nothing extra gives "T". A web link adds a space and its URL. With no
		// title, the URL alone is used. With neither, an empty string is passed into the
		// listening_to format.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						// This branch covers a missing artist and a missing album, so only the
						// year can follow the opening bracket.
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				
				// title is non-empty at this point, so a web link always becomes the title, a
				// space and the URL.
				text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			} else if (item.url != null && item.url.length() > 0) {
				text = item.url;
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * The same listener serves both buttons and tells OK from Cancel by its which argument. Back
	 * or an outside tap goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * One Toast object is created lazily and reused, so a new message replaces the text of the
	 * current toast instead of queueing another. Null and empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Writes the mode to the local list, to the service's list (which may be the same object) and
	 * to PLAYLIST_MODE in the app preferences, where getPlaylistMode reads it first. commit writes
	 * synchronously before the toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The service is updated through its setter, the local list through its field, and the stored
	 * REPEAT_MODE value through the app preferences. The next repeat tap in onClick steps on from
	 * the stored value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under REPEAT_MODE, where getRepeatMode() reads it.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * With no stored value, the mode is OFF. valueOf needs a stored string that names a RepeatMode
	 * constant, which setRepeatMode ensures by saving mode.name().
	 */
	private Playlist.RepeatMode getRepeatMode() {
		String name = getAppPreferences().getString("REPEAT_MODE", null);
		return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}
	
	/** Checks whether the cached file of the track with the specified URL exists. */
	private boolean cachedFileExists(String cachedFileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise the
		// service maps the name to a path and the file is checked on disk.
		return audioCacheService != null && cachedFileName != null && cachedFileName.length() > 0
				&& new File(audioCacheService.getFilePath(cachedFileName)).exists();
	}
	
	/** Hands a newly loaded playlist to the service, keeping the current track. */
	private void syncServicePlaylist(Playlist newList) {
		// Hands a newly loaded list to the service without losing the track it is on. If the
		// service has no list, the new list is simply handed over. If the service's list matches
		// ours, the new list only takes over the playback state. If the service plays an unrelated
		// list, the method returns without touching the service. Otherwise the current track is
		// located in the new list before the hand-over.
		if (audioService != null && newList != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.validateState();
				if (!current.matches(playlist)) {
					if (!current.isSamePlaylist(newList)) {
						return;
					}
					
					int index = current.getCurrentIndex();
					// The service list's own index is trusted only if it points at the service's
					// current item. Otherwise the item is looked up in the new list, first as an
					// item and then by URL. Example: the service is on item X at index 4, and
					// after expansion X sits at index 6, so the new list's current index becomes
					// 6. If X is found nowhere, the index is -1 and no index is set.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newList.indexOf(item);
							if (index == -1) {
								index = newList.indexOfUrl(item.url);
							}
						} else {
							index = -1;
						}
					}
					
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				
				// The new list takes the service's playback state, so a list that is swapped in
				// while playing or paused reports the same state.
				newList.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}
	
	/** Starts the playlist manager expanding the playlist. */
	private void expandPlaylist() {
		// The manager receives the resource array ids, the file name and a flag to save after
		// expanding, all through extras. Before the service starts, it also receives a list built
		// with no resources but with the storage folder, id and modes used in onCreate. The result
		// comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver. updateRefreshMenu
		// then shows progress, or defers it until the menu exists.
		Intent intent = new Intent("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio94300_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageFolder = "Radio94300/radio_playlist_463461_295341_94300";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio94300_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio94300_track_files);
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio94300_track_titles);
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio94300_track_descriptions);
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio94300_track_types);
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", "Radio94300_playlist.json");
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}
	
	/** 
	 * Called when the user selects an item in the context 
	 * menu (shown by long-clicking a list item).
	 * 
	 * @param item the menu item that was selected.
	 * 
	 * @return true if the event was handled.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
	    // The item id is the track index, because onCreateTrackMenu passes the selection as the
	    // item id. The group id chooses the action. An id of -1 goes straight to the base class.
	    int itemId = item.getItemId();
	    if (itemId != -1) {
	    	switch (item.getGroupId()) {
	    		case 1:
	    			// With its flag off, a case breaks out of the switch and the method still
	    			// returns true at the end. The flags for groups 1 to 3 default to false.
	    			if (ringtoneEnabled) {
						// The write settings permission is checked before the storage permission.
						// If it is missing, requestWriteSettings sends the user to system
						// settings, and onActivityResult calls startSetSound with the stored type
						// and track, which then checks storage.
						if (canWriteSettings()) {
							startSetSound(1, itemId);
			    			return true;
			    		} else {
			    			// Android 6.0 requires permissions to use its
			    			// built-in settings functions.
			    			requestWriteSettings(1, itemId);
			    			return true;
			    		}
	    			}
					
	    			break;
	    			
	    		case 2:
	    			if (notificationEnabled) {
						if (canWriteSettings()) {
							startSetSound(2, itemId);
			    			return true;
			    		} else {
			    			// Android 6.0 requires permissions to use its
			    			// built-in settings functions.
							requestWriteSettings(2, itemId);
			    			return true;
			    		}
	    			}
	    			break;
	    			
	    		case 3:
	    			if (alarmEnabled) {
						if (canWriteSettings()) {
							startSetSound(3, itemId);
			    			return true;
			    		} else {
			    			// Android 6.0 requires permissions to use its
			    			// built-in settings functions.
							requestWriteSettings(3, itemId);
			    			return true;
			    		}
	    			}
	    			break;
	    			
	    		case 4:
	    			// The share text comes from buildNowPlayingText for the long-tapped item, not
	    			// for the playing one. A missing item or a missing list shows an error toast
	    			// and starts nothing.
	    			if (shareEnabled) {
	    				Intent intent = null;
	    				if (playlist != null) {
		    				AudioItem audioItem = playlist.getItem(itemId);
		    				if (audioItem != null) {
					        	String nowPlaying = buildNowPlayingText(audioItem);
					        	if (nowPlaying.length() == 0) {
					        		nowPlaying = getString(R.string.listening_to, 
					        				ThemeHelper.getAppName(Radio94300.this, themeResId));
					        	}
					        	
					            intent = new Intent(Intent.ACTION_SEND);
					            intent.setType("text/plain"); 
					            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		    				} else {
		    		        	Toast.makeText(Radio94300.this, 
		    		        			R.string.error_could_not_get_selected_item, 
		    			                Toast.LENGTH_LONG).show();
		    				}
	    				} else {
		    		        	Toast.makeText(Radio94300.this, 
		    		        			R.string.error_no_playlist, 
		    			                Toast.LENGTH_LONG).show();
		    			}
						
			            if (intent != null) {
			            	startActivity(intent);
			            }
	    	    		
			            return true;
	    			}
	    			break;
	    			
	    		// trackInfoItem must be set before showDialog(3), because onPrepareDialog(3) reads
	    		// the field to choose and start the lookup. A missing list or item leaves the
	    		// dialog closed.
	    		case 6:	{
	    			if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(itemId);
	    				if (audioItem != null) {
	    					trackInfoItem = audioItem;
	    					
	    					// Display the wait message.
	    					showDialog(3);
	    				}
	    			}
	    			
    	    		return true;
	    		}
	    		
	    		// Downloads a file track and then plays it. A PLAY intent for this index and list
	    		// is wrapped in a PendingIntent, and the cache service receives it to fire after
	    		// the download. Live streams and items that cannot be downloaded are skipped. The
	    		// event is still reported as handled.
	    		case 11: {
	    			if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(itemId);
	    				if (audioItem != null && audioItem.isDownloadable()) {
	    					if (!audioItem.type.isLiveStream()) {
	    						// Start download - when finished, start playback of the selected track.
	    						int notificationId = NotificationIds.nextId();
	    						
	    						Playlist list = playlist;
	    						String message = audioItem.title;
	    						
	    						Intent playbackIntent = new Intent(
	    								"com.mivorio.dev295341.app463461.audio.action.PLAY", null, Radio94300.this,
	    					            AudioService.class);
	    						playbackIntent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX",
	    								itemId);
	    						playbackIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 
	    						        3);
	    						if (list != null)
	    							playbackIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYLIST_ID", 
	    									list.id);
	    						playbackIntent.putExtra(
	    								"com.mivorio.dev295341.app463461.extra.PLAYLIST_MANAGER_PREFIX", 
	    								Radio94300_PlaylistManager.getActionPrefix());
	    						if (message != null && !message.isEmpty()) {
		    						playbackIntent.putExtra(
		    								"com.mivorio.dev295341.app463461.extra.TITLE", message);
	    						}
	    						
								// A second PendingIntent, built with its own new id, carries the
								// manager's load intent for this playlist file inside the play
								// intent.
								Intent loadIntent = Radio94300_PlaylistManager.buildLoadIntent(
										Radio94300.this, "Radio94300_playlist.json");
								playbackIntent.putExtra(
									"com.mivorio.dev295341.app463461.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(
										Radio94300.this, NotificationIds.nextId(), loadIntent, 0));
	    						
			    				PendingIntent pendingIntent;
	    						pendingIntent = PendingIntent.getService(
	    						        Radio94300.this, notificationId, playbackIntent, 0);
	    						if (pendingIntent != null) {
	    							// Start the cache service.
	    							if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.url,
												false, true, pendingIntent);
		    						} else {
			    						// Start cache service.
										Intent downloadIntent = new Intent(
	    								     "com.mivorio.dev295341.app463461.AudioCache.action.DOWNLOAD", 
	    								     null, getApplicationContext(), 
	    								     AudioCacheService.class);
										downloadIntent.putExtra(
												"com.mivorio.dev295341.app463461.extra.FROM_URI",
												audioItem.url);
										downloadIntent.putExtra(
												"com.mivorio.dev295341.app463461.extra.AUTOPLAY", true);
										downloadIntent.putExtra(
												"com.mivorio.dev295341.app463461.extra.AUTOPLAY_INTENT",
												pendingIntent);
										startService(downloadIntent);
		    						}
	    							
	    							getEventName();
	    							getActivityTitleForAnalytics();
	    							Analytics.logEvent("Radio", "Play", "Radio94300");
	    						} else {
	    							// Show onscreen error - we may have run out of 
	    							// pending intent slots.
	    							Toast.makeText(Radio94300.this, 
	    									R.string.error_unable_to_start_audio_service, 
	    					                Toast.LENGTH_LONG).show();
	    						}
	    					}
	    				}
	    			}
	    			
    	    		return true;
	    		}
	    		
	    		// Queues a file track for download with no playback afterwards, either through the
	    		// bound service or through a DOWNLOAD intent with AUTOPLAY set to false. Live
	    		// streams are skipped.
	    		case 12: {
	    			if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(itemId);
	    				if (audioItem != null && audioItem.isDownloadable()) {
	    					if (!audioItem.type.isLiveStream()) {
	    						// Start download.
	    						if (audioCacheService != null) {
	    							audioCacheService.queueDownload(
	    						    		audioItem.url);
	    						} else {
		    						// Start cache service.
									Intent downloadIntent = new Intent(
        								     "com.mivorio.dev295341.app463461.AudioCache.action.DOWNLOAD", 
        								     null, getApplicationContext(), 
        								     AudioCacheService.class);
    								downloadIntent.putExtra(
    										"com.mivorio.dev295341.app463461.extra.FROM_URI",
    										audioItem.url);
									downloadIntent.putExtra(
											"com.mivorio.dev295341.app463461.extra.AUTOPLAY", false);
									startService(downloadIntent);
	    						}
	    					}
	    				}
	    			}
	    			
    	    		return true;
	    		}
	    		
	    		// Cancelling needs the bound cache service. When it is unbound nothing happens,
	    		// but the event is still handled.
	    		case 13:
	    			if (playlist != null && audioCacheService != null) {
	    				AudioItem audioItem = playlist.getItem(itemId);
	    				if (audioItem != null) {
	    					audioCacheService.cancelDownload(
	    							audioItem.url);
	    				}
	    			}
	    			
    	    		return true;
	    			
	    		// Both groups play the selected index through playTrack and report a play event.
	    		case 14:
	    		case 15: {
					playTrack(itemId);
					
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio94300");
	    			return true;
	    		}
	    		case 16: { // Pause this track.
	    			// Acts only when the service plays this list and the selected row is its
	    			// current track. The pause goes to the service as an intent, so the service
	    			// handles it the same way as its other actions.
	    			if (audioService != null && playlist != null) {
	    				if (playlist.isSamePlaylist(audioService.getPlaylist())
	    						&& playlist.isCurrentIndex(itemId)) {
	    					audioService.playerType = 3;
	    					audioService.setAutoStart(false);
	    					
	    					Intent serviceIntent = new Intent(
	    							audioService.getPauseAction(), null, this,
								    audioService.getClass());
	    	    			startService(serviceIntent);
	    				}
	    			}
	    			
	    			return true;
	    		}
	    		
	    		case 17: { // Stop this track.
	    			if (audioService != null && playlist != null) {
	    				if (playlist.isSamePlaylist(audioService.getPlaylist())
	    						&& playlist.isCurrentIndex(itemId)) {
	    					audioService.playerType = 3;
	    					audioService.setAutoStart(false);
	    					
	    					Intent serviceIntent = new Intent(
	    							audioService.getStopAction(), null, this,
								    audioService.getClass());
	    	    			startService(serviceIntent);
	    				}
	    			}
	    			
	    			return true;
	    		}
	    		
	    		// For the current track, the service's progress is reset and the cached progress
	    		// is set to 0. For any other track, only the cached progress is reset, which needs
	    		// the bound cache service. The rows are redrawn only when one of these changed
	    		// something.
	    		case 18: { // Reset progress of this track.
	    			if (audioService != null && playlist != null) {
	    				boolean aTrackChanged = false;
	    				
	    				if (playlist.isSamePlaylist(audioService.getPlaylist())
	    						&& playlist.isCurrentIndex(itemId)) {
	    					// This item is current.  Stop play, set progress to 0.
	    					audioService.playerType = 3;
	    					audioService.setAutoStart(false);
	    					
	    					audioService.resetProgress();
	    					
	    					if (audioCacheService != null)
	    						audioCacheService.setProgress(
	    								playlist.urlAt(itemId), 0);
	    					
	    					aTrackChanged = true;
	    				} else {
		    				// This item isn't current.  Set progress to 0.
		    	            if (audioCacheService != null) {
		    					audioCacheService.setProgress(
		    							playlist.urlAt(itemId), 0);
		    					aTrackChanged = true;
		    	            }
	    				}
	    				
	    				if (aTrackChanged) {
	    					RecyclerView.Adapter adapter = 
	    							recyclerView.getAdapter();
	    					if (adapter != null) {
	    						adapter.notifyDataSetChanged();
	    					}
	    				}
	    			}
	    			
	    			return true;
	    		}
	    			
	    		// Deletes through the bound cache service, or starts the cache service with a
	    		// DELETE intent when it is not bound.
	    		case 19: { // Delete this track's cached file.
	    			if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(itemId);
	    				if (audioItem != null) {
	    					if (audioCacheService != null) {
	    						audioCacheService.deleteCachedFile(audioItem.url);
	    					} else {
	    						// Start cache service to delete the cached file.
								Intent deleteIntent = new Intent(
									 "com.mivorio.dev295341.app463461.AudioCache.action.DELETE",
								     null, getApplicationContext(), 
								     AudioCacheService.class);
								deleteIntent.putExtra(
										"com.mivorio.dev295341.app463461.extra.FROM_URI",
										audioItem.url);
								startService(deleteIntent);
	    					}
	    				}
	    			}
	    			
    	    		return true;
	    		}
	    		
	    		default:
	    			return super.onContextItemSelected(item);
	    	}
	    	
	    	// Reached only when a group's enabled flag was off, and the event is still reported as
	    	// handled.
	    	return true;
	    }
	    
	    return super.onContextItemSelected(item);
	}
	
	/** Called when the activity is first created. */
	@Override public void onCreate(Bundle savedInstanceState) {	    	
		// Order matters here: the controls are inflated before the buttons are looked up, the
		// saved state is restored before the playlist decision reads showingTrackInfo and
		// trackInfoItem, and the auto-play flags are set before setupAdapter reads them.
		super.onCreate(savedInstanceState);
		
		// Get the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio94300_activity_title);
		
		// Inflate the radio playback controls.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			controlStub.setInflatedId(-1);
			
			View view = controlStub.inflate();
			if (view == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		
		// Each button is looked up once and can be missing from the layout. Its clicks go to
		// onClick.
		if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
    		stopButton = (ImageButton) findViewById(R.id.stop);
		}
		
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list is expected to exist in the layout; it is used without a null check here and in
		// playTrack.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Color.WHITE serves as the "not yet resolved" value of themeResId, so the theme id is
		// looked up once per instance.
		if (themeResId == Color.WHITE) {
			themeResId = ThemeHelper.getThemeId(Radio94300.this);
		}
		
		// Restores what onSaveInstanceState wrote, under the same keys. A missing key yields null,
		// false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			
			// The saved status text is shown again at once, before the service reconnects and
			// replaces it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean resuming = false;
		
		Intent intent = getIntent();
		
		if (intent != null) {
			// -1 means no specific track. fromNotification marks a return through the playback
			// notification, which must not trigger auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			resuming = intent.getBooleanExtra("fromNotification", false);
		}
		
		// AutoPlay flag should be true only when Activity was newly
		// created and not from a notification.
		autoPlayPending = (savedInstanceState == null && resuming == false);
		
		// Add retained playlist, if any.
		if (!Radio94300_PlaylistManager.isLoading(this)) {
			// Taken when the manager is not already loading. An expandable list is requested from
			// the manager and arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A
			// plain list is built here from the four resource arrays and attached at once.
			playlistExpandable = Playlist.isExpandable(this,
	    			R.array.Radio94300_track_types,
	    			R.array.Radio94300_track_files);
			
			// refreshPending makes onCreateOptionsMenu keep the refresh item for lists that can be
			// expanded.
			if (playlistExpandable) {
				refreshPending = true;
				
				// Start playlist loading task.
				Intent loadIntent = new Intent(
		    		    "com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.action.LOAD",
		    	        null, this, Radio94300_PlaylistManager.class);
		    	    
				// Don't allow serving of old playlist info.
				long maxAge = 60 * 60 * 24 * 1000;
				
				// The default maximum age is 60 × 60 × 24 × 1000 = 86,400,000 ms, one day. A track
				// info dialog that is open or pending sets it to 0, so no cached list is served.
				if (showingTrackInfo || trackInfoItem != null) {
					// Track info needs up to date playlist info.
					maxAge = 0;
				}
				
		    	loadIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME",
			    			"Radio94300_playlist.json");
		    	loadIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.MAX_AGE_MILLISECS",
		    			maxAge);
			    
			    startService(loadIntent);
			} else {
				// Build the playlist from the local playlist resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageFolder = "Radio94300/radio_playlist_463461_295341_94300";
				// The id is the class name, the same id expandPlaylist gives its list. Repeat
				// always starts OFF, and the shuffle mode comes from getPlaylistMode.
				builder = builder.fromResources(this, R.array.Radio94300_track_files,
				    			R.array.Radio94300_track_titles,
				    			R.array.Radio94300_track_descriptions,
				    			R.array.Radio94300_track_types);
				builder.type = Playlist.PlaylistType.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
	    			
                setupAdapter();
			}
		} else {
			// The manager is already loading, for example after a rotation. Only a fresh creation
			// recomputes the expandable flag; a restored activity keeps the flags it saved.
			if (savedInstanceState == null) {
				// Refresh playlist from resources.
				playlistExpandable = Playlist.isExpandable(this,
		    			R.array.Radio94300_track_types,
		    			R.array.Radio94300_track_files);
				refreshPending = playlistExpandable;
			}
			
			// The list the manager retains shows until its load or expansion reports.
			playlist = Radio94300_PlaylistManager.getLoadedPlaylist();
			if (playlist != null) {
				setupAdapter();
			}
			
			// An expansion still running keeps its progress indicator, shown now or deferred until
			// the menu exists.
			if (Radio94300_PlaylistManager.isExpanding(this)) {
				// Refresh action is still proceeding.
				updateRefreshMenu();
			}
		}
		
		// Set hardware buttons to control music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    AdLoader.load(this, 
		    (LinearLayout) findViewById(R.id.contentAdLayout));
	    
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 asks applyThemeColors to take the accent from the toolbar theme instead of using a
		// given color.
		applyThemeColors(-1);
	}
	
	private int displayRotation = -1;
	
	/**
	 * The accent is either the given color or the primary color of the toolbar theme. If the theme
	 * attribute resolves to 0, the previous accent is kept. The accent tints the play, pause and
	 * stop icons with SRC_IN and colors the title and time text. toolbarAccent is derived from the
	 * accent only when the theme attribute resolves.
	 */
	private void applyThemeColors(int accentColorParam) {
		if (accentColorParam == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			accentColor = accentColorParam;
		}
		
		toolbarAccent = accentColor;
		int resId = ThemeUtils.resolveThemeAttr(Radio94300.this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarAccent = ThemeUtils.getToolbarAccentColor(ThemeUtils.getThemedContext(this, resId), accentColor);
		}
		
		// Set control button color.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
	}
    
	/**
	 * Called by Activity base class when getting toolbar colors is successful.
	 * @param color The background color of the swatch.
	 * @param accentColorParam The foreground (text) color of the swatch.
	 */
	@Override protected void onToolbarSwatchReady(int color, int accentColorParam) {
		// A WHITE swatch leaves the controls background as it was. The accent is reapplied
		// whatever the swatch color.
		if (color != Color.WHITE) {
			this.toolbarColor = color;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(accentColorParam);
	}
	
	/** Button background color. */
	private int toolbarColor;
	
	@Override protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}
	
	/** Creates the track info dialog. */
	@Override protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				// Inflate the dialog layout.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
    			AlertDialog.Builder builder 
    					= new AlertDialog.Builder(this)
    				.setTitle(R.string.track_info_dialog_title)
    				.setView(trackInfoView)
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					@Override public void onClick(DialogInterface dialog, int which) {
    					    // OK and cancel both clear showingTrackInfo, so onPrepareDialog stops
    					    // refilling the views and onSaveInstanceState stops saving the scroll
    					    // position.
    					    showingTrackInfo = false;
    					}
    				});
    			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
    					showingTrackInfo = false;
					}
				});
    			
    			dialog = builder.create();
	    		   					
				break;
			}
			
			case 3: {
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				// Cancelling the spinner stops the lookup and drops the item, so
				// onSaveInstanceState no longer saves it. removeDialog makes the next
				// showDialog(3) build a new spinner. If no task exists, nothing is cleared.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							
							removeDialog(3);
						}
					}
				});

				dialog = pdialog;
	    		   					
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/** Initializes the dialog variables. */
	@Override protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Without showingTrackInfo, a dialog 2 that the system shows again keeps the old view
			// contents.
			if (showingTrackInfo && trackInfoView != null) {
	    		TextView textView;
	    		
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title text, so the title
					// row never appears blank.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) { 
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				// Show artist info.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
    			View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) { 
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
	    				
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show album info.
				heading = trackInfoView.findViewById(R.id.album_heading);
    			line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) { 
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
	    				
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show year info.
				heading = trackInfoView.findViewById(R.id.year_heading);
    			line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) { 
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
	    				
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show shoutcast info.
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) { 
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
	    				
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Show description and restore scroll position.
				heading = trackInfoView.findViewById(R.id.description_heading);
    			line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
	    				
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new description has been laid
						// out, and the saved offset then lands on the laid-out text.
						final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup that matches the item kind: stream metadata, asset file
			// info or remote file info. The stream path calls back into showTrackInfo, the file
			// paths into Radio94300MetadataCallback.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream URL equal to lastBadHtml is not fetched again; the dialog opens at
					// once with AudioResource.empty(), which showTrackInfo treats as having no
					// stream data.
					if (isNewBadHtml(item.url)) {
						trackInfoItem = item;
					
						// Build the callback.
						MetadataFetchTask.Callback callback = new Radio94300StreamInfoCallback(this, item);
						
						// Stored in trackInfoTask so that cancelling the spinner or destroying the
						// activity can stop it.
						MetadataFetchTask infoTask = new MetadataFetchTask(
				        		callback);
				        trackInfoTask = infoTask;
					
				        // Execute the task - must be on UI thread.
				        infoTask.execute(item.url);
					} else {
			    		showTrackInfo(item, 
			    				AudioResource.empty());
					}
				} else {
					trackInfoItem = item;
					
					// Build the callback.
					MetadataCallback callback = new Radio94300MetadataCallback(this, item);
					
					// Asset path example: audioFolder "audio" and url "a.mp3" open "audio/a.mp3".
					// A null or empty folder opens the url as it stands.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
				    	trackInfoTask = assetTask;
						
						try {
							// Open and execute task.
							String fileName = item.url;
							
							String folder = playlist != null ? playlist.audioFolder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							
							AssetFileDescriptor f = getAssets().openFd(fileName);
							assetTask.execute(f);
							
						} catch (IOException e) {
							// When opening the asset fails, the pending task and item are cleared
							// so no later callback refers to them. The fallback is posted to run
							// after the current dialog preparation.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

				    		if (handler != null) {
					    		handler.post(new Radio94300TrackInfoTask(this, item));
				    		}
						}
					} else {
						// Any item that is neither a live stream nor an asset is looked up
						// remotely by its URL.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				    	trackInfoTask = remoteTask;
						
				        remoteTask.execute(item.url);
					}
				}
			} else {
	    		// No item was selected, so a toast task is posted through the handler and the
	    		// error is logged with analytics.
	    		if (handler != null) {
		    		handler.post(new Radio94300ToastTask(this));
	    		}
					
				Analytics.logEventDetail("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	/**
	 * A null URL gives false. A URL equal to lastBadHtml gives false. Any other URL gives true,
	 * including every URL while lastBadHtml is still null.
	 */
	private boolean isNewBadHtml(String url) {
		
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Clears the task and item at once, then posts the dialog work to the handler, which was
	 * created with the activity and so runs on the main thread. There the spinner is removed, the
	 * info strings are rebuilt and dialog 2 opens.
	 */
	void showTrackInfo(final AudioItem item, final AudioResource info) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
		    handler.post(new Runnable() {
		    	@Override public void run() {
		    		removeDialog(3);
		    		
		    		String shoutcastInfo = "";

		    		// empty() is compared by reference, so only the shared empty instance counts
		    		// as having no stream data.
		    		if (info != null && info != AudioResource.empty()) {
			    		String lineSeparator = System.getProperty("line.separator");
		    			if (info.getSongTitle().length() > 0) {
		    				// Example: item title "Station" and song title "Tune" give "Station",
		    				// two line separators, then "Tune". An empty song title leaves the
		    				// item title alone.
		    				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
		    			} else {
		    				trackInfoTitle = item.title;
		    			}
		    			
		    			// Five lines joined by the line separator: online or offline status
		    			// (status 0 means offline), current and unique listeners, peak listeners,
		    			// maximum listeners and bitrate.
		    			shoutcastInfo = 
		    					getString(
		    							info.status != 0 
		    							? R.string.metadata_status_online
		    							: R.string.metadata_status_offline) + lineSeparator
		    					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
		    				    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
		    				    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
		    				    + getString(R.string.metadata_bitrate, info.bitrate);
		    		} else {
		    			trackInfoTitle = item.title;
		    		}
		    		
		    		trackInfoShoutcast = shoutcastInfo;
		    		// Artist, album and year are blanked so values from an earlier item cannot
		    		// show. The description comes from the item, and the dialog opens scrolled to
		    		// the top.
		    		trackInfoArtist = "";
		    		trackInfoAlbum = "";
		    		trackInfoYear = "";
		    		trackInfoDescription = item.description;
		    		trackInfoScrollY = 0;
		    		
		    		showingTrackInfo = true;
		    		showDialog(2);
		    		
		    		// The analytics label is chosen by isNewBadHtml for this item's URL.
		    		Analytics.logEventDetail("Radio", "Show Track Info", isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
		    	}
		    });
		}
	}

	/** Ends the lookup and clears the track info, as showTrackInfo does before it fills it. */
	static void resetTrackInfoState(Radio94300 radio) {
		// A static package-private helper that takes the activity, so classes in this package can
		// reset it. It does not touch showingTrackInfo or trackInfoScrollY.
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = null;
		radio.trackInfoArtist = null;
		radio.trackInfoAlbum = null;
		radio.trackInfoYear = null;
		radio.trackInfoShoutcast = null;
		radio.trackInfoDescription = null;
	}
	
	/** Shows the track info in the dialog's views, when the dialog has been made already. */
	static void updateTrackInfoViews(Radio94300 radio) {
		// Returns early until dialog 2 has been created. Each row of sections holds the heading,
		// line and text ids, which pair by index with texts. For example, i = 2 applies
		// trackInfoYear to the year views. Unlike onPrepareDialog, it also writes empty strings
		// into hidden text views and does not restore the scroll position.
		if (radio.trackInfoView == null) {
			return;
		}
		
		TextView textView = (TextView) radio.trackInfoView.findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(radio.trackInfoTitle == null || radio.trackInfoTitle.length() <= 0
					? radio.getString(R.string.track_has_no_title) : radio.trackInfoTitle);
		}
		
		int[][] sections = {
				{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
				{R.id.album_heading, R.id.album_line, R.id.album_text},
				{R.id.year_heading, R.id.year_line, R.id.year_text},
				{R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
				{R.id.description_heading, R.id.description_line, R.id.description_text}};
		String[] texts = {radio.trackInfoArtist, radio.trackInfoAlbum, radio.trackInfoYear,
				radio.trackInfoShoutcast, radio.trackInfoDescription};
		for (int i = 0; i < sections.length; i++) {
			int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
			for (int viewId : sections[i]) {
				View view = radio.trackInfoView.findViewById(viewId);
				if (view != null) {
					view.setVisibility(visibility);
				}
			}
			
			textView = (TextView) radio.trackInfoView.findViewById(sections[i][2]);
			if (textView != null) {
				textView.setText(texts[i]);
			}
		}
	}
	
	/** Fresh info opens scrolled to the top, as in showTrackInfo. */
	static void prepareTrackInfoDialog(Radio94300 radio) {
		radio.trackInfoScrollY = 0;
	}
	
	/** 
	 * Responds when a list item is selected.
	 * 
	 * @param position the index of the item that was selected.
	 */
	@Override public final void onTrackPlay(int position) {	        	                
		// Negative positions are ignored. Any other position goes to playTrack and is reported as
		// a play event.
		if (position < 0) {
			return;
		}
	
		playTrack(position);
			
		getEventName();
		getActivityTitleForAnalytics();
	    Analytics.logEvent("Radio", "Play", "Radio94300");
	}
	
	/** 
	 * Creates a long-tap menu for items in the list.
	**/
	@Override public final void onCreateTrackMenu(ContextMenu menu, int selection) {
		// The group ids here are the cases in onContextItemSelected: 6 is track info, 1 ringtone,
		// 2 notification, 3 alarm and 4 share. The item id carries the selection index. An invalid
		// index adds nothing, so no menu entries appear.
		if (playlist != null) {
			if (playlist.isValidIndex(selection)) {
				AudioItem item = playlist.getItem(selection);
				if (item != null) {
					menu.setHeaderTitle(item.title);

					// Add "Track Info" menu item if we have item info.
					menu.add(6, selection, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is added only when the device has telephony.
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, selection, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, selection, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, selection, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, selection, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio94300_activity_title);
	}
	
	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override protected boolean isDetailActivity() {
		return false;
	}
	
	@Override protected boolean isParentReachable() {
		// Reachability is decided by the shared static checker with the "material" argument.
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands our list to the service and starts it at the list's current index; with
			// no list, index 0 is sent. Example: current index 3 sends TRACK_INDEX 3. Nothing
			// happens until the service is bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio94300");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, previous and next go to the service. Otherwise
				// only the local index moves and the rows are redrawn. With no list, an error
				// toast is shown.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// A stored or derived SEQUENTIAL mode turns shuffle on; any other mode turns it
				// off.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Each tap steps on from the stored mode: OFF, ONE_TRACK, ALL_TRACKS, OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When sharing is enabled, the share item always shows in the toolbar with the share icon.
		// Otherwise the item is removed.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item stays only for lists that can be expanded. Its reference is kept for
		// updateRefreshMenu and hideRefreshMenu, and a deferred progress start is applied now that
		// the item exists.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the ad into contentAdLayout again, as onCreate does.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override protected void onDestroy() {
		// Any running lookup is cancelled, and the item and service references are dropped before
		// the base class finishes destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Any item left unhandled here goes to the base class.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh:
				// The scroll position and track state are saved before the expansion replaces the
				// list.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio94300");
				Analytics.logEventDetail("Radio", "Refresh", null);
				handled = true;
				break;
				
			// The three repeat options work only when a list exists; without one they fall through
			// to the base class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
				
			case R.id.share: {
				String nowPlaying = "";
				// The share text comes from the service's now-playing text unless that equals
				// no_track, with the URL appended for a web link. Example: text "Song" and link U
				// give the listening_to text for "Song", a space, then U. Without a service track,
				// the local current item is used. If that is empty too, the app name is shared.
				if (audioService != null && audioService.hasTrack()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0
							&& !text.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, text);
					}
					
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isWebLink()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + current.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				String shareText = nowPlaying.length() == 0
						? getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId))
						: nowPlaying;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
				
			// handled stays false after the mode is set, so the base class also receives these two
			// items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
				
			case R.id.stop:
				// Stop is sent as an intent, and only while the service is bound.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
				
			default:
				handled = false;
				break;
		}
		
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so setupAdapter can restore it after any
		// re-creation.
		savePlaybackState();
		configChanging = false;
	}
	
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
		}
	}
	
	@Override protected void onResume() {
		super.onResume();
	}
	
	@Override public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The lookup item is saved only while one is pending; onCreate reads it back as a
		// Parcelable.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
		// no offset is saved, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override protected void setContentView() {
		// Supplies the audio_main layout, which holds the views that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
	
	/** Bind to the playback service and register receivers. */
	@Override protected void onStart() {
	    // Binds the playback service unless it is bound or already binding; serviceBinding is set
	    // first, so a second onStart before the connection arrives does not bind again. The cache
	    // service is bound in every onStart. Each receiver is registered only while its field is
	    // null, and onStop sets the fields back to null. refreshPlaybackUi does nothing until the
	    // service is bound.
	    super.onStart();
	    
	    sourceType = PodcastPreferences.getSourceType(this);
	    
		// Start AudioService.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent intent = new Intent("com.mivorio.dev295341.app463461.audio.action.START", 
					null, this, AudioService.class);
		    intent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 
		        3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		bindService(new Intent("com.mivorio.dev295341.app463461.AudioCache.action.START", null,
				this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register receiver.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
			    		"com.mivorio.dev295341.app463461.broadcast.STATE_CHANGED");
			filter.addAction(
				"com.mivorio.dev295341.app463461.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction(
	    		"com.mivorio.dev295341.app463461.broadcast.POSITION_CHANGED");
			filter.addAction(
	    		"com.mivorio.dev295341.app463461.broadcast.TRACK_CHANGED");
			filter.addAction(
	    		"com.mivorio.dev295341.app463461.broadcast.ERROR");
			// Local broadcasts reach only receivers in this process, and each filter lists the
			// actions its receiver handles.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioReceiver = new AudioServiceReceiver();
		    if (audioReceiver != null) {
		    	broadcastManager.registerReceiver(audioReceiver, filter);
		    }
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
			    		"com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev295341.app463461.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
		    	broadcastManager.registerReceiver(ringtoneReceiver, filter);
		    }
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		    	broadcastManager.registerReceiver(playlistReceiver, filter);
		    }
		}
	    
		refreshPlaybackUi();
	}
	
	/** Unbind from the playback service and unregister receivers. */
	@Override protected void onStop() {
	    super.onStop();

		// An expandable list is handed back for saving unless the manager is already saving.
		if (playlistExpandable && Radio94300_PlaylistManager.isSaving(this) == false) {
    		savePlaylist();
    	}

		// Stop the cache synchronization.
		if (cacheSyncTask != null) {
			// The sync is cancelled because it reads the service fields, which are about to be
			// unbound.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

    	// Unbind from the playback service.
	    if (serviceBound || serviceBinding) {
	    	// Unbinding also covers a bind still in progress, because bindService registered the
	    	// connection at once.
	    	unbindService(playbackConnection);
	    	serviceBound = false;
	    	serviceBinding = false;
	    }

	    if (cacheBound) {
	    	unbindService(cacheConnection);
	    	cacheBound = false;
	    }

	    // The time updates stop here; the service connection made in onStart posts them again.
	    if (timeText != null) {
	    	timeText.removeCallbacks(progressUpdater);
	    }

	    if (audioReceiver != null) {
	    	broadcastManager.unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
	    }
	    
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
	    
		// Clean up variables.
		titleText = null;
		seekBar = null;
		
		hideRefreshMenu();
	}
	
	@Override protected void onUserLeaveHint() {
	}
	
    /** Get playlist mode from current attributes. */
    private Playlist.ShuffleMode getPlaylistMode() {
    	// The mode stored under PLAYLIST_MODE; with none stored, this list's, then the service's,
    	// then SEQUENTIAL.
    	String name = getAppPreferences().getString("PLAYLIST_MODE", null);
    	// valueOf needs a stored string that names a ShuffleMode constant, which setShuffleMode
    	// ensures by saving mode.name().
    	Playlist.ShuffleMode mode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
    	
    	if (mode == null) {
    		if (playlist != null) {
    			return playlist.shuffleMode;
    		}
    		
    		if (audioService != null) {
    			return audioService.getShuffleMode();
    		}
    		
    		mode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	
    	return mode;
    }
	
	/** Save the state of this activity. */	
    private void savePlaybackState() {
      	if (layoutManager != null) {
    		// -1 means no row is fully visible, and it is saved as row 0. The index goes to the
    		// activity's own preferences, separate from the app preferences that hold the modes;
    		// setupAdapter reads it back as listIndex.
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (index == -1)
    			index = 0;
    		
	    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	    	if (preferences != null) {
		    	SharedPreferences.Editor editor = preferences.edit();
		    	if (editor != null) {
		    		// Save scroll position.
		    		editor.putInt("listIndex", index);
		    			
		    		// playerState and currentTrack record the list's state next to the scroll
		    		// index.
		    		if (playlist != null) {
			    		// Update track info from current playlist.			    		
		    			editor.putString("playerState", 
		    					playlist.playbackState.name());
			    		editor.putInt("currentTrack", playlist.getCurrentIndex());
			    	}
			    	
			    	editor.commit();
		    	}
	    	}
    	}
    }

    /** 
     * Attaches the playlist to the list adapter, restores the scroll
     * position and starts any pending auto-play.
     */    
    private void setupAdapter() {
    	// The adapter is created once with this activity as its play and menu listener; later
    	// calls only swap the list. Auto-play runs here only if the service is already bound;
    	// otherwise the flags wait for onServiceConnected. Example: autoPlayTrack 2 with the
    	// service stopped plays track 2. With the service playing another list, nothing starts,
    	// but the flags are still cleared.
    	if (recyclerView == null) {
    		return;
    	}
    	
		if (recyclerView.getAdapter() == null) {
			// Pass both onTrackPlayListener and onTrackMenuListener as constructor parameters.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio94300));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// See if track list is the one we're currently playing.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			} else if (autoPlayPending){
				// See if track list is the one we're currently playing.
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no auto-play pending there is nothing left to clear.
				return;
			}
			
			autoPlayPending = false;
		}
    }
	
    private SharedPreferences getAppPreferences() {
    	// A named preferences file for the shuffle and repeat modes, separate from getPreferences,
    	// which holds the scroll position.
    	return getSharedPreferences(
	    	"com.mivorio.dev295341.app463461.AudioActivity", MODE_PRIVATE);
    }
    
    /** 
     * Tells the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
    	Intent intent = new Intent(
    			"com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.action.SAVE", 
    			null, this, Radio94300_PlaylistManager.class);

    	intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", 
    			"Radio94300_playlist.json");
    	
		// The list to write is passed by registering it as the manager's loaded list before the
		// SAVE service starts.
		Radio94300_PlaylistManager.setLoadedPlaylist(playlist);
		
		startService(intent);
    }

    /** Make sure we have permission to save the ringtone/sound. */
	private boolean canWriteSettings() {
		// Before API 23, writing system settings needed no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	/**
	 * The pending fields are stored before the dialog opens. OK opens the system write settings
	 * screen for this package with request code 50, and the result returns to onActivityResult.
	 * Cancel or dismissal clears the request.
	 */
	private void requestWriteSettings(final int type, final int selection) {
		pendingRequestType = type;
		pendingRequestTrack = selection;
    	String message = getString(R.string.write_settings_permission_request);
    	showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					    Intent intent = new Intent(
					    		Settings.ACTION_MANAGE_WRITE_SETTINGS);
				    	intent.setData(Uri.parse("package:com.mivorio.dev295341.app463461"));
				    	startActivityForResult(intent, 50);
				        
				        // Let onActivityResult() handle the permission result
				        // and clear the pending operation.
				        break;
					case DialogInterface.BUTTON_NEGATIVE: // Fall through. 
					default:
						// User doesn't want to grant permission - clear pending request.
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
				}
			}
    	}, new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				// User doesn't want to grant permission - clear pending request.
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
    	});
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the write settings request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestTrack != -1) {
					startSetSound(pendingRequestType, pendingRequestTrack);
				}
			} else {
				// Reset pending request - permission is not granted.
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/** Sets the selected item as a ringtone or notification sound. */		
	private void setRingtoneOrSound(int selection, int ringtoneType) {
		// See if we can use the file system safely.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(selection)) {
    				item = playlist.getItem(selection);
    			}
    			
    			if (item != null) {
        			  if (item.type.isLiveStream()) {
    		        	Toast.makeText(Radio94300.this, 
    		        			getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
    		        			Toast.LENGTH_LONG).show();
        			  } else {
					  // Ringtones can only be set on devices with a phone.
       				  if (hasTelephony()
       						  || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
       					  
						  Intent setRingtoneIntent = new Intent(
						           this, SetRingtoneService.class);
						  setRingtoneIntent.putExtra(
								  "com.mivorio.dev295341.app463461.SetRingtoneService.AUDIO_ITEM", item);
						  setRingtoneIntent.putExtra("com.mivorio.dev295341.app463461.SetRingtoneService.AUDIO_FOLDER", 
						  		playlist.audioFolder);
						  setRingtoneIntent.putExtra(
								  "com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		  
		    			  // Start SetRingtoneService. 
		    			  startService(setRingtoneIntent);
       				  } else {
       					  Toast.makeText(Radio94300.this, R.string.unable_to_set_ringtone_on_wifi,
       							  Toast.LENGTH_LONG)
                              .show();
       				  }
        				  
					}
    			} else {
    				// Send feedback.
    	        	Toast.makeText(Radio94300.this,
    	        			R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
    		} else {
	        	Toast.makeText(Radio94300.this,
	        			R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
        	Toast.makeText(Radio94300.this, 
        			getString(R.string.unable_to_set_no_external_storage,
        					getSoundTypeName(ringtoneType)),
        			Toast.LENGTH_LONG).show();
		}
	}
	
	private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) 
        		getSystemService(Context.TELEPHONY_SERVICE);
        
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means there
        // is none.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/** Gets the name of the specified type. */
	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types are accepted, and any other value throws
		// IllegalArgumentException. The callers pass one of the three.
		switch (type) {
			case RingtoneManager.TYPE_ALARM: 
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION: 
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE: 
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private void refreshPlaybackUi() {
		// Acts only when the bound service holds this activity's list. The title is taken from the
		// service only when titleText is null, which happens after onStop or playTrack. A service
		// with no track shows "0:00".
		if (audioService != null) {
	    	if (isPlaylistPlaying()) {
	    		if (audioService.hasTrack()) {
	    			// Restore the UI.
	    			if (titleText == null) {
		    			setTitleText(audioService.getNowPlayingText());
	    			}
	    			
		    		int position = audioService.getPosition();
		    		if (position != -1) {
			    		setTimeText(TimeFormat.format(position));
		    		} else {
			    		setTimeText("0:00");
		    		}
					
	    			if (audioService.isPlaying() && timeText != null) {
	    				// One chain at a time: a chain already posted is replaced.
	    				timeText.removeCallbacks(progressUpdater);
	    				timeText.postDelayed(progressUpdater, 1000);
	    			}
	    		} else {
		    		setTimeText("0:00");
	    		}

	    		updateControls(audioService.isPlaying());
	    	}
		}
	}
	
	/** Starts the refresh progress, or defers it until the menu item exists. */
	private void updateRefreshMenu() {
		// If the refresh item exists, its action view is expanded to show progress. Otherwise
		// progressStartPending records the request, and onCreateOptionsMenu applies it once the
		// item exists. The flag is also saved across re-creation.
		boolean delay = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			// During initial creation, defer.
			delay = true;
		}
		
		progressStartPending = delay;
	}
	
	/** Stops the refresh progress. */
	private void hideRefreshMenu() {
		// Collapses the progress view when the item exists and always drops a deferred start.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressStartPending = false;
	}
	
	private boolean isPlaylistPlaying() {
		// True whenever the service holds the same list as this activity, whether it is playing,
		// paused or stopped.
		return audioService != null && playlist != null
    			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void updateControls(boolean isPlaying) {
		// The pause button shows only while the service is playing this list; otherwise the play
		// button shows, so at most one of the two is visible.
		boolean showPause = isPlaying && isPlaylistPlaying();
		
		if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void playTrack(int position) {
		// The local current index moves even when nothing can be played afterwards.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item comes from the adapter at that position. A missing adapter or item starts
			// nothing.
			item = (AudioItem) adapter.getItem(position);
		}
		
		if (item != null) {
			// Start playback. 
			if (audioService != null) {
	    		// The service receives our list before the PLAY intent, so the track index in the
	    		// intent refers to this list.
	    		audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			
				// Start the AudioService.
				Intent intent = new Intent(audioService.getPlayAction(), 
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX", position);
				startService(intent);	
				
				// Clearing titleText makes the next refreshPlaybackUi take the title from the
				// service.
				titleText = null;

				// When unbound, the same PLAY intent is used to bind, and onServiceConnected
				// refreshes the controls once the connection arrives.
				if (!serviceBound) {
					serviceBinding = true;
					
					// Bind the controls to the AudioService.
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
	    			refreshPlaybackUi();
				}
			}
		}
	}
	
	/** Receives ringtone service notifications. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// No feedback is shown for these notifications.
			if ("com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev295341.app463461.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/** Receives playlist manager notifications. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's list with the stored
		 * modes, sync it into the service, attach it and start the cache sync. Only a load also
		 * asks for a save and refreshes the playback UI. PLAYLIST_NOT_LOADED starts an expansion.
		 * An ERROR with ERROR_EXPANDING stops the refresh progress.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action);
			boolean giveToService = false;
			
			if (loaded) {
				// giveToService is decided against the old list, before the field is replaced, so
				// the service is updated only if it held nothing or our previous list.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					giveToService = true;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio94300_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					startCacheSync();
					// A loaded list is saved again at once; an expansion needs no save, because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					
					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					refreshPlaybackUi();
					
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}
			
			if ("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			}
			
			if ("com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					giveToService = true;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedList = Radio94300_PlaylistManager.getLoadedPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					startCacheSync();
					
					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				hideRefreshMenu();
				return;
			}
			
			if (!"com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev295341.app463461.Radio94300.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf needs the STATUS extra to name a PlaylistStatus constant. A missing
					// extra is skipped.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}
	}
    
	/** Receives playback service notifications. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
	    /**
	     * Broadcasts are ignored unless the service holds this activity's list, so playback of
	     * another list never changes these controls.
	     */
	    @Override public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if (isPlaylistPlaying() == false) {
	        	return;
	        }
	        
	    	if ("com.mivorio.dev295341.app463461.broadcast.STATE_CHANGED".equals(action)) {
		    	String name = intent.getStringExtra("com.mivorio.dev295341.app463461.extra.STATE");
		    	
		    	AudioService.PlaybackState state = 
		    	AudioService.PlaybackState.valueOf(name);
		    	
		      	// Preparing and Playing show the pause button and steady time text. Paused shows
		      	// the play button and blinks the time. Stopped resets the seek bar and time and
		      	// shows the play button. After any state change, the rows are redrawn.
		      	switch (state) {
			      	case Preparing:
			        	if (audioService != null)
			    			setTitleText(audioService.getNowPlayingText());	// Show status text as title.
		      			updateControls(true);
	        			if (blinker != null && timeText != null) {
	        				blinker.stop();
	    	        		timeText.setVisibility(View.VISIBLE);
	    	        	}

	        			if (seekBar != null) {
			        		seekBar.setProgress(0);
	        			} 
	    	            
	        			setTimeText("0:00");
	        			break;
	        			
			      	case Playing: 
	        			refreshPlaybackUi();
	      				updateControls(true);
	    	        	if (blinker != null && timeText != null) {
	    	        		blinker.stop();
	    	        		timeText.setVisibility(View.VISIBLE);
	    	        	}
	        			
			        	break;
			        	
			      	case Paused:
		      			updateControls(false);
		      			
			        	if (blinker != null) {
		        			blinker.start();
			        	}
		      			
			        	break;
			        	
			      	case Stopped:
	        			if (seekBar == null) {
	        				seekBar = (SeekBar) findViewById(R.id.seekbar);
	        			}
	        			
	    	            if (seekBar != null) {
				        	seekBar.setProgress(0);
	        			} 
	    	            
	        			setTimeText("0:00");
		      			updateControls(false);

	        			if (blinker != null && timeText != null) {
	        				blinker.stop();
	    	        		timeText.setVisibility(View.VISIBLE);
		    	        }
			        	
				        // On Stopped, the title is blanked unless it already shows no_track.
				        if (statusText != null
				        		&& !statusText.equals(getString(R.string.no_track))) {
				        	setTitleText("");
				        }
				        
				        break;
				        
			      	default:
			      		break;
			    }

		      	RecyclerView.Adapter adapter 
		      			= recyclerView.getAdapter();
		    	if (adapter != null) {
					adapter.notifyDataSetChanged();
		    	}
	    	} else if ("com.mivorio.dev295341.app463461.broadcast.POSITION_CHANGED".equals(action)) {
	    		if (seekBar != null) {
	    			// SEEK_POSITION defaults to 0 when missing, and it drives both the seek bar
	    			// and the time text.
	    			int position = intent.getIntExtra("com.mivorio.dev295341.app463461.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
		    		setTimeText(TimeFormat.format(position));
	    		} else {
	    			int position = intent.getIntExtra("com.mivorio.dev295341.app463461.extra.SEEK_POSITION", 0);
		    		setTimeText(TimeFormat.format(position));
	    		}
	    	} else if ("com.mivorio.dev295341.app463461.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		    	String nowPlaying = 
		    			intent.getStringExtra("com.mivorio.dev295341.app463461.extra.NOW_PLAYING_TEXT");
		    	
		    	// An empty text becomes no_track. While the service is stopped and the title is
		    	// not already no_track, the new text is replaced with an empty title. Example:
		    	// Stopped with the title "Song" and new text "Other" shows "".
		    	if (nowPlaying == null || nowPlaying.length() == 0) {
		    		nowPlaying = getString(R.string.no_track);
		    	} else if (audioService != null
		    			&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
		    			&& statusText != null
		    			&& !statusText.equals(getString(R.string.no_track))) {
		    		nowPlaying = "";
		    	}
		    	
		    	setTitleText(nowPlaying);
	        } else if ("com.mivorio.dev295341.app463461.broadcast.TRACK_CHANGED".equals(action)) {
	        	// Nothing to do here.
	        } else if ("com.mivorio.dev295341.app463461.broadcast.ERROR".equals(action)) {
		    	// Only a non-null error message replaces the title.
		    	String errorMessage =
		    			intent.getStringExtra("com.mivorio.dev295341.app463461.extra.ERROR_MESSAGE"); 
	    		if (errorMessage != null) {
	    			setTitleText(errorMessage);
	    		}
	    	}
	    }
	}
	
	/** Called in background thread to synchronize the cache state. */
	final class CacheSyncTask extends AsyncTask<String, Void, Object> {
		
		/** The calling activity. */
	    Radio94300 activity;
	    
		/**
		 * Runs off the UI thread and reads the playlist and both services through the activity.
		 * With a bound playback service, it also rewrites the current track's play state. Without
		 * one, it checks only cached files. The loops stop early once the task is cancelled, and
		 * the result is a Boolean saying whether any entry changed.
		 */
		@Override protected Object doInBackground(String... args) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			
			if (playlist != null && activity.audioCacheService != null) {
				boolean isCacheEnabled = NetworkUtils.isCachingAllowed();
	            boolean isQueueEnabled = NetworkUtils.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean isSamePlaylist = 
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another list, so
					// currentTrack is false for every item.
					AudioItem currentItem = isSamePlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int index = 0; index < count 
							&& !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String fileName = item.url;
							// The current item is compared only when the service plays this list.
							// Otherwise AudioItem.empty() is used, which matches no item.
							boolean currentTrack = item.isSameAs(currentItem);
							
							// See if item is cached.
							if (activity.audioCacheService.hasEntry(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								// A cached entry keeps its flag only while caching is allowed and
								// the file exists. A DOWNLOADED entry that is not yet flagged
								// becomes cached if its file is there; otherwise it drops to NONE.
								if (cacheItem.cached) {
									if (!(isCacheEnabled && activity.cachedFileExists(fileName))) {
										// Reset cache flag, since the file is missing.
										activity.audioCacheService.setInCache(fileName, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCacheEnabled && activity.cachedFileExists(fileName)) {
										activity.audioCacheService.setInCache(fileName, true);
									} else {
										// Move state from downloaded to none, since file
										// is missing.
										activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
									}
									
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download enabled, QUEUED entries are queued again.
								// PLAYING or STREAMING on any item other than the service's
								// current track becomes STOPPED.
								if (isQueueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !currentTrack)) {
									// These states are only valid for the current track.
									activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current track gets STREAMING or PLAYING while the service plays,
							// PAUSED while it is paused, and keeps its state when the service is
							// stopped.
							if (isSamePlaylist && currentTrack) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								
								activity.audioCacheService.setState(fileName, state);
								changed = true;
							}
						}
					}
				} else {
					// Without the playback service, only the cache flag and the DOWNLOADED state
					// are checked against the files on disk.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String fileName = item.url;
							
							// See if item is cached.
							if (activity.audioCacheService.hasEntry(fileName)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								if (cacheItem.cached) {
									if (isCacheEnabled && activity.cachedFileExists(fileName)) {
										continue;
									}
									
									// Reset cache flag.
									activity.audioCacheService.setInCache(fileName, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									
									if (isCacheEnabled && activity.cachedFileExists(fileName)) {
										activity.audioCacheService.setInCache(fileName, true);
									} else {
										// Move state from downloaded to none, since file
										// is missing.
										activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
									}
								}
								
								changed = true;
							}
						}
					}
				}
			}
			
			return changed;
		}
	
		@Override protected void onCancelled() {
		}
	
		/** Run on UI thread so it's OK to modify widgets. */
		@Override protected void onPostExecute(Object result) {
			// Runs on the UI thread. The rows are redrawn only when something changed and the task
			// was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
			    	adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/** Receives audio cache service notifications. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
	    @Override public void onReceive(Context context, Intent intent) {
	    }
	}
	
	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override public String[] getParentClassNamesArray() {
		// The parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
