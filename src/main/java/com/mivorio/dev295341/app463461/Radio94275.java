/*
 * Shows a list of radio tracks in a RecyclerView and plays them through a bound AudioService, with
 * a bound AudioCacheService keeping download and cache state. The list is built straight from
 * array resources, or, when Playlist.isExpandable says so, obtained from
 * Radio94275_PlaylistManager: it is started with LOAD, EXPAND or SAVE intents and answers with
 * local broadcasts, after which the manager's current playlist replaces the one held here. onStart
 * binds both services and registers three local receivers, and onStop saves an expandable list,
 * unbinds and unregisters, so the two calls must stay paired. Service broadcasts and a one-second
 * progressRunnable keep the title, time text, seek bar and play/pause buttons in step.
 * Context-menu entries set ringtones after permission checks, share text, control downloads, and
 * open a track-info dialog filled by background fetch tasks.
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
 * Listens for clicks on the play, pause and stop buttons, which onCreate wires to it, and handles
 * prev, next, shuffle and repeat views in the same onClick. It also receives track taps and
 * context-menu requests from AudioListAdapter, which is created with this activity as both
 * listeners in refreshPlaylistAdapter.
 */
public class Radio94275 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackPlayListener, AudioListAdapter.OnTrackMenuListener {
 	
	private static boolean enabled = true;
	
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    private int toolbarColor;
    /**
     * A value of -1 means the theme has not been looked up yet; onCreate fills it from
     * ThemeHelper.getThemeId, and the share paths use it to get the app name for fallback text.
     */
    private int themeResId = -1;

    /**
     * The ringtone kind (1 ringtone, 2 notification sound, 3 alarm) waiting on a permission
     * answer; -1 means nothing is pending. The kind is also passed as the permission request code,
     * so onRequestPermissionsResult can tell which sound to set.
     */
    private int pendingPermissionType = -1;
	/**
	 * The list index of the track that the pending permission request is for, or -1; it is read
	 * back when the answer arrives and reset to -1 once the request is settled either way.
	 */
	private int pendingPermissionTrack = -1;
    
    private SourceType playerMode = SourceType.STREAM;
    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the service
     * disconnects; startCacheSync and onStop both depend on it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    
    private LocalBroadcastManager broadcastManager;
    
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    
    /**
     * A starting colour that applyThemeColor replaces, either with the passed accent or with the
     * primary colour of the toolbar theme.
     */
    private int themeColor = 0xdfffffff;
    private int accentColorResolved = 0xdfffffff;
    /**
     * Set only after audioConnection reports the service, while bindRequested is set as soon as
     * bindService is called; together they stop onStart and playTrack from binding twice before
     * the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blinker tick to alternate the time text between shown and hidden while
     * paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the main thread; showTrackInfo and the
     * track-info paths post through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    
    private int initialRotation = -1;
    
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Scroll offset of the track-info text, restored after rotation and set to 0 whenever new info
     * is filled in.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text shown by dialog 2; onPrepareDialog hides any row whose
     * string is null or empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched or was asked for; it is saved as "GettingTrackInfo"
     * while non-null so a fetch can be shown again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    AutoPlayTaskRunner trackInfoTask;
    /**
     * Volatile so a write made on another thread is seen by isNewBadHtml on the main thread; it is
     * saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; cleared once autoplay
     * has been considered with a connected service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * List index from the "AutoPlayTrack" extra, or -1; when set it takes priority over
     * autoPlayPending.
     */
    private int autoPlayIndex = -1;
    /**
     * Set when refresh progress is asked for before the refresh menu item exists, so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh menu item stays in the menu; set when the list is expandable.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;
    private Playlist playlist;
    
    private CacheController cacheController;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared against the no_track text.
     */
    private String statusText;

	/**
	 * Despite the name, playback state is not checked: the result is true only when the service is
	 * bound, both lists exist and the service holds the same list as this screen.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    private void savePlaylist() {
        // The SAVE, EXPAND and LOAD intents all use the same file name, so they work on one stored
        // list.
        Intent intent = new Intent("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.action.SAVE", null, this, Radio94275_PlaylistManager.class);
        String playlistFileName = "Radio94275_playlist.json";
        intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", playlistFileName);
        // The list is handed over through a static setter before the service is started, so it is
        // in place when the SAVE intent is delivered.
        Radio94275_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	private void expandPlaylist() {
        // Builds a bare playlist with the same folder, type, id and modes as the one onCreate
        // builds, and passes the four array resource ids so the manager can fill it;
        // SAVE_AFTER_EXPANDING asks for the result to be stored as well.
        Intent intent = new Intent("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94275_PlaylistManager.class);
        Playlist.PlaylistBuilder sourcePlaylist = new Playlist.PlaylistBuilder(this);
		sourcePlaylist.storageFolder = "Radio94275/radio_playlist_463461_295341_94275";
		sourcePlaylist.type = Playlist.PlaylistType.AUTOMATIC;
		sourcePlaylist.shuffleMode = getShuffleMode();
		sourcePlaylist.repeatMode = Playlist.RepeatMode.OFF;
		// The class name as id matches the list built in onCreate, so later isSamePlaylist checks
		// can treat both as the same list.
		sourcePlaylist.id = getClass().getName();
		Radio94275_PlaylistManager.setCurrentPlaylist(sourcePlaylist.build());
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94275_track_files);
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94275_track_titles);
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94275_track_descriptions);
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94275_track_types);
		String playlistFileName = "Radio94275_playlist.json";
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Shows the refresh progress now, or marks it pending if the menu is not built yet.
		updateRefreshMenu();
    }
    
    /**
     * Stores the first fully visible row, with 0 when no row is fully visible, plus the list's
     * playback state and current index, in the activity's own preferences; nothing is stored
     * before onCreate has made the layout manager.
     */
    private void savePlaybackState() {
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// goes on pausing or refreshing.
					editor.commit();
				}
			}
		}
	}
    
    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev295341.app463461.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The mode stored under PLAYLIST_MODE; when none is stored, the fallback order is this
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	String name = getPrefs().getString("PLAYLIST_MODE", null);
    	// valueOf throws IllegalArgumentException if the stored name is not a constant of the
    	// enum.
    	Playlist.ShuffleMode mode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
    	if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
            	mode = audioService.getShuffleMode();
            } else {
            	mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        // Because the stored value is read first, once setShuffleMode has run the preference wins
        // over the playlist's and the service's own modes.
        return mode;
    }

    /** The mode stored under REPEAT_MODE, OFF when none is stored. */
    private Playlist.RepeatMode getRepeatMode() {
        String name = getPrefs().getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }
    
 	/**
 	 * Writes the mode to the screen's list, to the service's list and to preferences, so the next
 	 * getShuffleMode returns it; a null or empty toastText shows no toast.
 	 */
 	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null) {
        	servicePlaylist = audioService.getPlaylist();
    	}
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
            	prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
	            prefsEditor.commit();
            }            
        }
        if (toastText != null && toastText.length() > 0) {
        	showToast(toastText);
        }
    }	 	

    /**
     * Same three-way write as setShuffleMode, except that the service is updated through its
     * setter rather than a field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
        	showToast(toastText);
        }
    }	 	

    /**
     * Title first, then artist, album and year in brackets when any is present, then the url for
     * web links; for example title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". With no title the url alone is used, and the text is finally placed into the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = title;
                // Brackets are added only when at least one of the three parts is non-empty, so a
                // bare title stays as is.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // For web links the url follows the bracketed part after a single space.
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    
// -- Context menu --
	
	private void requestRingtonePermission(int ringtoneType, int selectedIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = selectedIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingPermissionType holds the same value as ringtoneType here, so
                            // the request code still names the sound kind.
                            ActivityCompat.requestPermissions(Radio94275.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                            break;
                        default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
                    }
                });
                // The pending values stay set on purpose; the dialog or the permission answer
                // clears or uses them.
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                return;
            }            
        }
        // Kinds 1, 2 and 3 map to ringtone, notification and alarm; any other value sets nothing.
        switch (ringtoneType) {
        case 1: 
        	setItemAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE); 
        	break;
        	
        case 2:
        	setItemAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
        	break;
        	
        case 3:
        	setItemAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
        	break;
        }
		// Cleared after a direct set so a later activity result cannot replay it.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so the which argument tells OK from Cancel; the cancel
        // listener covers back or outside taps.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean canWriteSettings() {
    	// From API 23 writing system settings is a special permission checked at run time; below
    	// that it is granted at install, hence true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Opens the system screen for this package with request code 50; onActivityResult checks the
     * grant again and resumes with the saved pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int selectedIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = selectedIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev295341.app463461"));
        	        startActivityForResult(intent, 50);
                    break;
                default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
            }
        });
    }

	private void setItemAsSound(int position, int type) {
	    // Checks run in order: storage mounted, list present, index valid, item found, not a live
	    // stream, and for ringtones a phone radio; each failure shows a long toast and stops.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        AudioItem item = null;
	        if (playlist != null) {
	            if (playlist.isValidIndex(position)) {
	                item = playlist.getItem(position);
	            }
	            if (item != null) {
	                if (item.type.isLiveStream()) {
	                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	                } else {
                        boolean hasTelephony = hasTelephony();
	                    if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
	                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	                    } else {
	                        // The item, its audio folder and the sound type go to
	                        // SetRingtoneService; its result is broadcast to SetRingtoneReceiver
	                        // registered in onStart.
	                        Intent intent = new Intent(this, SetRingtoneService.class);
	                        intent.putExtra("com.mivorio.dev295341.app463461.SetRingtoneService.AUDIO_ITEM", item);
	                        intent.putExtra("com.mivorio.dev295341.app463461.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
	                        intent.putExtra("com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_TYPE", type);
	                        startService(intent);
	                    }
	                }
	            } else {
	                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            }
	        } else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        } 
	    } else {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	    }
	}	

	/**
	 * Maps the three RingtoneManager types to names; any other type throws, so callers must pass
	 * one of those constants.
	 */
	private String getSoundTypeName(int ringtoneType) {
	    String name = null;
	    switch (ringtoneType) {
	    case RingtoneManager.TYPE_ALARM:
	        name = getString(R.string.alarm_sound);
	        break;
	    case RingtoneManager.TYPE_RINGTONE:
	        name = getString(R.string.ringtone);
	        break;
	    case RingtoneManager.TYPE_NOTIFICATION:
	        name = getString(R.string.notification_sound);
	        break;
	    default:
	        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	    }
	    return name;
	}
	
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the item exists.
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
        if (ringtoneEnabled) {
            // A ringtone entry appears only on devices with a phone radio, matching the check in
            // setItemAsSound.
            if (hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
        if (alarmEnabled) {
        	menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	if (itemId != -1) {
    		int groupId = item.getGroupId();
    		Intent intent = null;
    		switch (groupId) {
    		case 1: // ringtone
				if (ringtoneEnabled) {
	                // The write-settings grant is checked first; only then does
	                // requestRingtonePermission check storage, so both may be asked for in turn.
	                if (canWriteSettings()) {
    					requestRingtonePermission(1, itemId);
    					return true;
    				} else {
	                    requestWriteSettingsPermission(1, itemId);
	                    return true;
	                }            	
				}
				return true;

    		case 2: // notification sound
				if (notificationEnabled) {
		            if (canWriteSettings()) {
    					requestRingtonePermission(2, itemId);
    					return true;
    				} else {
	                    requestWriteSettingsPermission(2, itemId);
	                    return true;
	                }            	
				}
				return true;

			case 3: // Alarm sound
				if (alarmEnabled) {
		            if (canWriteSettings()) {
    					requestRingtonePermission(3, itemId);
    					return true;
    				} else {
	                    requestWriteSettingsPermission(3, itemId);
	                    return true;
    				}
				}
				return true;

			case 4: // Share
				if (shareEnabled) {
					int toastResId = -1;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
                            // Falls back to a listening line with the app name when the built text
                            // is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							toastResId = R.string.error_could_not_get_selected_item;
						}
					} else {
						toastResId = R.string.error_no_playlist;
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					} else if (toastResId != -1) {
						Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;

			case 6: // Show Track Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The item is stored before showDialog(3) because onPrepareDialog for
						// dialog 3 reads it to start the fetch.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
				
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each of the two PendingIntents gets its own request code from
						// NotificationIds.nextId(). PendingIntents with equal intents and the same
						// request code would be shared.
						int notificationId = NotificationIds.nextId();
						// notificationId becomes the request code of the play PendingIntent, and
						// the load PendingIntent takes a second fresh id.
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev295341.app463461.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX", itemId);
						// Player type 3 is the same value this activity passes to the service
						// everywhere else.
						playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYLIST_MANAGER_PREFIX", Radio94275_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev295341.app463461.extra.TITLE", title);
						}
						String playlistFileName = "Radio94275_playlist.json";
						Intent loadIntent = Radio94275_PlaylistManager.createLoadIntent(this, playlistFileName);
						// The play intent carries a PendingIntent for a load of the same playlist
						// file, built by Radio94275_PlaylistManager.createLoadIntent.
						playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
						PendingIntent onDownloaded = PendingIntent.getService(this, notificationId, playIntent, 0);
						if (onDownloaded != null) {
							// With the cache service bound the PendingIntent is passed directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY and the PendingIntent
							// starts the service.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, true, onDownloaded);
							} else {
								intent = new Intent("com.mivorio.dev295341.app463461.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev295341.app463461.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev295341.app463461.extra.AUTOPLAY_INTENT", onDownloaded);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio94275");
							return true;
						}
						// Reached only when PendingIntent.getService returned null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;

			case 12: // Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A local copy, so the reference cannot change between the null test and
						// the call.
						AudioCacheService cacheService = audioCacheService;
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.url);
						} else {
							intent = new Intent("com.mivorio.dev295341.app463461.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev295341.app463461.extra.AUTOPLAY", false);
	    					startService(intent);
						}
					}
				}
				return true;
				
			case 13: // Cancel
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				return true;
				
			case 14: // Play/Start
			case 15: // Resume
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio94275");
				return true;
				
			case 16: // Pause
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						// Pause acts only when the service holds this list and the chosen row is
						// its current track.
						if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
		    				audioService.playerType = 3;
		    				audioService.setAutoStart(false);
		    				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		                	startService(intent);
				            return true;
						}
					}
				}
				return true;
				
			case 17: // Stop
				if (audioService != null) {
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						// Same condition as Pause: only the current track of the list the service
						// holds can be stopped from its row.
						if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
	            			audioService.playerType = 3;
	            			audioService.setAutoStart(false);
	                		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                		startService(intent);
				            return true;
						}
					}
				}
				return true;
				
			case 18: // Reset
				if (audioService != null) {
					if (playlist != null) {
						boolean updated = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						// For the current track the service's progress is reset as well as the
						// cache entry; for other rows only the cache entry's progress goes to 0,
						// and only with the cache service bound.
						if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(itemId)) {
	            			audioService.playerType = 3;
	            			audioService.setAutoStart(false);
	            			audioService.resetProgress();
        					AudioCacheService cacheService = audioCacheService;
        					if (cacheService != null) {
        						cacheService.setProgress(playlist.urlAt(itemId), 0);
        					}
        					updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.urlAt(itemId), 0);
							updated = true;
						}
						if (updated) {
        					// The rows are redrawn only when something was reset.
        					RecyclerView.Adapter adapter = recyclerView.getAdapter();
        					if (adapter != null) {
            					adapter.notifyDataSetChanged();
					            return true;
        					}
						}
					}
				}
				return true;
				
			case 19: // Delete
				if (playlist != null) {
					// Deleting uses the bound cache service when present, otherwise a DELETE
					// intent with the url.
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						AudioCacheService cacheService = audioCacheService;
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.url);
						} else {
							intent = new Intent("com.mivorio.dev295341.app463461.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", audioItem.url);
	    					startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
    		}
    	}
    	return super.onContextItemSelected(item);
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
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

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button is shown only when asked for and the service holds this list; exactly
        // one of the two buttons is visible once both are found.
        boolean pause = (showPause && isPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColor(int themeColor) {
        // -1 means "use the toolbar theme's primary colour"; if the theme attribute resolves to 0
        // the previous themeColor is kept.
        if (themeColor == -1) {
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        // The accent starts as the theme colour and is replaced by the toolbar accent when the
        // toolbar theme resolves.
        this.accentColorResolved = this.themeColor;
        int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.accentColorResolved = ThemeUtils.getToolbarAccentColor(ThemeUtils.getThemedContext(this, styleId), this.themeColor);
        }

        // The play, pause and stop icons and the two text views are tinted with themeColor; each
        // is skipped if it is not in the layout.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.themeColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
 	
// -- Track info --
    private static String getAnalyticsEvent() {
    	// Gives "radio_event".
    	return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * True when the url is non-null and differs from lastBadHtml, so a null url counts as false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Clears the fetch and the shown fields before new track info is set, as showTrackInfo does.
     */
    static void resetTrackInfoState(Radio94275 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = null;
        radio.trackInfoArtist = null;
        radio.trackInfoAlbum = null;
        radio.trackInfoYear = null;
        radio.trackInfoShoutcast = null;
        radio.trackInfoDescription = null;
    }

    /**
     * The dialog's views are filled from the fields by onPrepareDialog(2) when showDialog(2) shows
     * it; the new text starts scrolled to the top.
     */
    static void updateTrackInfoViews(Radio94275 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * The progress dialog goes before dialog 2 is shown.
     */
    static void prepareTrackInfoDialog(Radio94275 radio) {
        radio.removeDialog(3);
    }

    /**
     * Clears the fetch and item at once, so onSaveInstanceState no longer stores a pending fetch,
     * then posts the rest to the main-thread handler so it may be called from a background
     * callback.
     */
    void showTrackInfo(final AudioItem item, final AudioResource resource) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
			handler.post(new Runnable() {
				@Override
                public void run() {
					// The progress dialog is removed before the info dialog is shown.
					removeDialog(3);
					// AudioResource.empty() is compared by reference and means no stream data.
					if (resource != null && resource != AudioResource.empty()) {
						// For title "Jazz" and song "Tune" the result is "Jazz", two line
						// separators, then "Tune".
						String eol = System.getProperty("line.separator");
						if (resource.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + resource.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						// A non-zero status gives the online label, zero the offline one; the four
						// count lines follow, joined by line separators.
						int statusId = (resource.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						sb.append(getString(statusId)).append(eol)
						.append(getString(R.string.metadata_current_listeners, resource.currentListeners, resource.uniqueListeners)).append(eol)
						.append(getString(R.string.metadata_peak_listeners, resource.peakListeners)).append(eol)
						.append(getString(R.string.metadata_max_listeners, resource.maxListeners)).append(eol)
						.append(getString(R.string.metadata_bitrate, resource.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are set empty, so onPrepareDialog hides those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The detail label is chosen by isNewBadHtml for the item's url.
					Analytics.logEventDetail("Radio", "Show Track Info", isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

    /**
     * False without a bound cache service or with a null or empty name; otherwise true only when
     * the file exists at the path the cache service gives. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
	private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text survives being saved even when the view is
        // absent.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}
    
    private void setCurrentTimeText(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }
	
    /**
     * Moves the list's current index first, then needs both an adapter item at that index and a
     * bound service; the PLAY intent carries the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
    	AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
			audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the view reference makes refreshPlaybackUi set the title from the service
            // again.
            trackTitleView = null;
            // When not yet bound the same intent is used to bind, and the connection callback
            // refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    
    @Override
    public final void onTrackPlay(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio94275");
    }
    
// -- Dialogs --
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
        				public void onClick(DialogInterface dialog, int which) {
    						// Closing the info dialog clears the flag, so onSaveInstanceState
    						// stops saving its scroll position and onCreate does not treat it as
    						// open.
    						showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
        				public void onCancel(DialogInterface dialog) {
    						showingTrackInfo = false;
						}
					})
					.create();
				return dialog;
				
            case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
			                trackInfoTask = null;
			                trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
                return dialog;
                
            default:
                return super.onCreateDialog(id);
        }
    }
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        // Each of artist, album, year, stream details and description has a heading, a line and a
        // text view that are shown when the value is non-empty and hidden otherwise; the title
        // falls back to track_has_no_title.
        if (id == 2) {
        	if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                	tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
            	}
           		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
           		View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
	                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                	if (tv != null) {
	                    tv.setText(trackInfoArtist);
		                tv.setVisibility(View.VISIBLE);
                	}
                } else {
	                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
	                if (artistLine != null) artistLine.setVisibility(View.GONE);
                	if (tv != null) tv.setVisibility(View.GONE);
                }
           		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
           		View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
	                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                	if (tv != null) {
	                    tv.setText(trackInfoAlbum);
		                tv.setVisibility(View.VISIBLE);
                	}
                } else {
	                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
	                if (albumLine != null) albumLine.setVisibility(View.GONE);
                	if (tv != null) tv.setVisibility(View.GONE);
                }
           		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
           		View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
	                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
	                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                	if (tv != null) {
	                	tv.setText(trackInfoYear);
		                tv.setVisibility(View.VISIBLE);
                	}
                } else {
	                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
	                if (yearLine != null) yearLine.setVisibility(View.GONE);
                	if (tv != null) tv.setVisibility(View.GONE);
                }
           		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
           		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
	                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                	if (tv != null) {
                    	tv.setText(trackInfoShoutcast);
            	        tv.setVisibility(View.VISIBLE);
                	}
                } else {
	                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
	                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                	if (tv != null) tv.setVisibility(View.GONE);
                }
           		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
           		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
	                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                	if (tv != null) {
	                	tv.setText(trackInfoDescription);
	                	tv.setVisibility(View.VISIBLE);
        				// Scrolling is posted so it runs after layout; trackInfoScrollY is 0 for
        				// new info and the saved offset after recreation.
        				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
	                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
	                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                	if (tv != null) tv.setVisibility(View.GONE);
                }
			}
        } else if (id == 3) {
            // Dialog 3 starts the fetch. Live streams query stream info, assets read their own
            // file, and everything else is read remotely. Each path ends in the info dialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
					// Live streams are fetched only when isNewBadHtml is true for their url;
					// otherwise the info dialog shows with an empty resource straight away.
					if (isNewBadHtml(item.url)) {
						trackInfoItem = item;
    					MetadataFetchTask task = new MetadataFetchTask(new Radio94275StreamInfoCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[] {
	                         item.url
	                    });
					} else {
	    				showTrackInfo(item, AudioResource.empty());
					}
					return;
        		}
        		// The item is kept so a fetch in progress is saved with the instance state.
        		trackInfoItem = item;
        		MetadataCallback listener = new Radio94275MetadataCallback(this, item);
        		if (item.isAsset()) {
        			AssetInfoTask task = new AssetInfoTask(listener);
			        trackInfoTask = task;
					try {
     					String uri = item.url;
						String audioFolder = playlist != null ? playlist.audioFolder : null;
     					// With audio folder "audio" and url "a.mp3" the asset path is
     					// "audio/a.mp3"; a null or empty folder leaves "a.mp3".
     					String folder = (audioFolder != null && !"".equals(audioFolder) ? (audioFolder + "/") : "");
     					uri = folder + uri;
     					AssetFileDescriptor assetFd = getAssets().openFd(uri);
     					task.execute(new AssetFileDescriptor[] { assetFd });
					} catch (IOException e) {
					    e.printStackTrace();
						trackInfoTask = null;
					    trackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio94275TrackInfoTask(this, item));
						}
					}
					return;
    			}
        		RemoteInfoTask task = new RemoteInfoTask(listener);
		        trackInfoTask = task;
		        task.execute(new String[] {
                     item.url
                });
            } else {
		        if (handler != null) {
	                handler.post(new Radio94275ToastTask(this));
       	    	}
       	    	Analytics.logEventDetail("Radio", "Show Track Info", "Error (AudioItem null)");
       	    }   
        }
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only for expandable lists; a progress request made before the
        // menu existed is replayed now that the item can be found.
        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (progressStartPending) {
        		updateRefreshMenu();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The expanded action view of the refresh item serves as the progress indicator; without the
     * item the request is remembered in progressStartPending.
     */
    private void updateRefreshMenu() {
    	MenuItem item = null;
    	if (refreshMenuItem != null) {
			item = refreshMenuItem;
	        android.support.v4.view.MenuItemCompat.expandActionView(item);
	        progressStartPending = false;
    	} else {
    		progressStartPending = true;
    	}
    }
    
    /**
     * Collapses the progress view if the item exists and always clears the pending flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
        progressStartPending = false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go to the superclass; the shuffle items set the mode but still pass
        // through, and repeat items pass through when there is no list.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.share: {
            String shareText = "";
        	// Prefers the service's now-playing text unless it equals the no_track string, and
        	// appends the url of a current web-link item.
        	if (audioService != null && audioService.hasTrack()) {
        		String title = audioService.getNowPlayingText();
        		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
        			shareText = getString(R.string.listening_to, title);
        		}
        		AudioItem audioItem = audioService.getCurrentItem();
        		if (audioItem != null && audioItem.isWebLink()) {
        			String uri = audioItem.url;
        			if (shareText.length() > 0) shareText += " ";
        			shareText += uri;
        		}
        	} else {
        	    // Without a track on the service the text is built from this list's current item.
        	    if (playlist != null && playlist.getCurrentIndex() != -1) {
        	        shareText = buildNowPlayingText(playlist.getCurrentItem());
	        	}
        	}
            if (shareText.length() == 0) {
        	    shareText = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId));
        	}
        	Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
            break;
        }
            
        case R.id.goto_current_track: // Goto current track
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		break;
    		
    	case R.id.refresh: // Update list
        	// The scroll position and state are stored before the list is rebuilt by the expand.
        	savePlaybackState();
    		expandPlaylist();
    		getAnalyticsEvent();
    		getActivityTitleForAnalytics();
    		Analytics.logEvent("Radio", "Refresh", "Radio94275");
			Analytics.logEventDetail("Radio", "Refresh", null);
    		break;

    	case R.id.shuffle_mode_off: // Shuffle Off
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		handled = false;
    		break;
    		
    	case R.id.shuffle_mode_on: // Shuffle On
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		handled = false;
    		break;
    		
      	case R.id.repeat_mode_off: // Repeat Off
    		if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
    		else handled = false;
    		break;
    		
    	case R.id.repeat_mode_single: // Repeat Single
    		if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    		else handled = false;
    		break;
    		
    	case R.id.repeat_mode_all: // Repeat All  
    		if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    		else handled = false;
    		break;
    		
        case R.id.stop: { // Stop
        	if (audioService != null) {
        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        		startService(intent);
        	}
    		break;
        }
    		
    	default:
    		handled = false;
    		break;
    	}
        
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
// -- Lifecycle --
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager is fetched first because onStart registers all receivers with it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio94275_activity_title);
        
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The controls layout replaces the stub; with View.NO_ID the inflated root keeps the
            // id from its own layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }        
        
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
        
        // The recycler view is used without a null check here and in later handlers, so the layout
        // must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeResId == -1) {
            themeResId = ThemeHelper.getThemeId(this);
        }

		boolean trackInfoPossible = false;
        // Restores the dialog text and flags; trackInfoPossible is true if the info dialog was
        // open or a fetch was pending, which stops cached list data from being used below.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoPossible = showingTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		if (trackInfoItem != null) {
    			trackInfoPossible = true;
    		}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
        	autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is considered only for a fresh launch not opened from a notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        
    	// When the manager is not already loading: an expandable list is requested with a LOAD
    	// intent, and any other list is built from resources and shown at once.
    	if (!Radio94275_PlaylistManager.isLoading(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Radio94275_track_types, R.array.Radio94275_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean useCachedData = (!showingTrackInfo && !trackInfoPossible);
				// With cached data allowed the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms,
				// one day; otherwise 0 asks for fresh data.
				final long maxAgeMillis = (useCachedData ? 24 * 60 * 60 * 1000L : 0L);
	            Intent loadIntent = new Intent("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.action.LOAD", null, this, Radio94275_PlaylistManager.class);
	            String playlistFileName = "Radio94275_playlist.json";
	            loadIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", playlistFileName);
				loadIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	            startService(loadIntent);
			} else {
                Playlist.PlaylistBuilder sourcePlaylist = new Playlist.PlaylistBuilder(this);
				sourcePlaylist.storageFolder = "Radio94275/radio_playlist_463461_295341_94275";
                sourcePlaylist = sourcePlaylist.fromResources(this, R.array.Radio94275_track_files, R.array.Radio94275_track_titles, R.array.Radio94275_track_descriptions, R.array.Radio94275_track_types);
                sourcePlaylist.type = Playlist.PlaylistType.AUTOMATIC;
                sourcePlaylist.shuffleMode = getShuffleMode();
                sourcePlaylist.repeatMode = Playlist.RepeatMode.OFF;
                sourcePlaylist.id = getClass().getName();
                playlist = sourcePlaylist.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While a load is running, a fresh start still works out expandability, and an expand
            // in progress shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94275_track_types, R.array.Radio94275_track_files);
				needRefreshAction = playlistExpandable;
            }
            if (Radio94275_PlaylistManager.isExpanding(this)) {
            	updateRefreshMenu();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
		// -1 makes applyThemeColor take the toolbar theme's colour until onToolbarSwatchReady
		// passes an accent.
		applyThemeColor(-1);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded again into the same layout when the base class signals a delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
		// AdLoader is reset on restart only for expandable lists.
		if (playlistExpandable) {
            AdLoader.reset();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // The source type is read afresh on each start.
        playerMode = PodcastPreferences.getSourceType(this);
        
        // The audio service is bound once per start; the flags stop a second bind while one is
        // pending.
        if (!serviceBound && !bindRequested) {
	        bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev295341.app463461.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);            
        }
        // The cache service is bound on every start; cacheBound turns true only when the
        // connection arrives.
        bindService(new Intent("com.mivorio.dev295341.app463461.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        // Each receiver is registered only if not already held, and onStop unregisters and clears
        // it, keeping registrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app463461.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev295341.app463461.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev295341.app463461.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev295341.app463461.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev295341.app463461.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
            	broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app463461.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
            	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date if the service is already bound.
        refreshPlaybackUi();
    }
    
    @Override
    protected void onToolbarSwatchReady(int background, int accent) {
        // A background of -1 leaves the control bar's colour alone; the accent goes to
        // applyThemeColor, where -1 means the theme colour.
        if (background != -1) {
	        toolbarColor = background;
	        LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
	        if (bottomBar != null) {
	            bottomBar.setBackgroundColor(toolbarColor);
	        }
		}
		applyThemeColor(accent);
    }
    
    @Override
    protected void onResume() {
		super.onResume();
    }

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set when a configuration change retains state and is cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The item is saved only while a fetch is pending.
        if (trackInfoItem != null) {
	        outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the info dialog is open; otherwise
        // the key is not written.
        if (showingTrackInfo && trackInfoView != null) {
        	// Track info dialog active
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
		// The visible row and playback state are stored on every pause.
		savePlaybackState();
    	retainingInstance = false; // Reset flag
    }

	@Override
	protected void onUserLeaveHint () {
    }
		
    @Override
    protected void onStop() {
        super.onStop();
 		// An expandable list is saved unless the manager is already saving.
 		if (playlistExpandable && !Radio94275_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
    	// A running cache sync is cancelled; its onPostExecute then skips the row refresh.
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
        // A bind still pending is released too, and bindRequested is reset, so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The time updates stop here; the service connection made in onStart posts them again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // View references are dropped and looked up lazily after the next start.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress; a later expand result shows it again only through
        // updateRefreshMenu.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so it does not finish after the activity is gone.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }   

	@Override
	protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio94275_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are ringtone kinds from requestRingtonePermission; a grant sets the
        // pending track's sound, a denial does nothing, and the pending values are cleared in both
        // cases.
        switch (requestCode) {
        case 1:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        	    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        	    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen; if the grant is now in place and both pending
        // values are set, the storage check and sound set continue.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
// -- Click handlers --
    
    @Override
    public void onClick(View view) {
        // Play, pause and stop act only with a bound service; without one they fall through and
        // match none of the later views.
        if (view == null) return;
    	int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index of this list is played, or 0 when there is no list.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio94275");
                return;
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }
    	// While the service holds this list, prev and next go to the service; otherwise they move
    	// only this list's current index and redraw the rows.
    	if (isPlaylistPlaying()) {
        	if (viewId == R.id.prev) {
    			Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        		startService(intent);
        		return;
        	} else if (viewId == R.id.next) {
    			Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        		startService(intent);
        		return;
        	}
    	} else if (viewId == R.id.prev) {          
            if (playlist != null) {
            	playlist.previous();
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
				}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
        	return;
        } else if (viewId == R.id.next) {
            if (playlist != null) {
            	playlist.advance(Playlist.AdvanceMode.MANUAL);
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
				}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
        	return;
        }         
		if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
			
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; from ONE_TRACK a tap gives
			// ALL_TRACKS and the repeating_all_songs toast.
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
			return;
		}
    }  

    private void refreshPlaybackUi() {
        // Acts only when the service holds this list; the title is set only when no title view is
        // held, which is after playTrack or onStop.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Update timer
                String text = "";
                int value = audioService.getPosition();
                // A position of -1 shows "0:00"; any other value is formatted by TimeFormat.
                if (value != -1) {
                    text = TimeFormat.format(value);
                } else {
                    text = "0:00";
                }
                setCurrentTimeText(text);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // One chain at a time: a chain already posted is replaced.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // Buttons follow the service's playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void refreshPlaylistAdapter() {
        // The adapter is created once and later only given the new list; the stored row index is
        // then scrolled to.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94275));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

    	// Autoplay waits for both the list and the service; onServiceConnected repeats these
    	// checks.
    	if (playlist == null || audioService == null) return;

    	if (autoPlayIndex >= 0) {
    		Playlist servicePlaylist = audioService.getPlaylist();
        	boolean sameList = playlist.isSamePlaylist(servicePlaylist);
        	// A track starts only when the service is stopped, or paused on a different list, so
        	// playback on this list is not interrupted.
        	if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrack(autoPlayIndex);
        	}
        	autoPlayIndex = -1;
        	
    	} else if (autoPlayPending) {
    		Playlist servicePlaylist = audioService.getPlaylist();
        	boolean sameList = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }

    	} else {
    		return;
    	}

    	// Reached after either autoplay branch, so a pending autoplay runs at most once.
    	autoPlayPending = false;
    }

    // Aligns the new playlist's current track with the service's and hands it to the service
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validateState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is what the service plays;
                    // otherwise the playing item is looked up in the new list, first as an item,
                    // then by url.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            index = newPlaylist.indexOf(trackItem);
                            if (index == -1) {
                                // Match on URI too
                                index = newPlaylist.indexOfUrl(trackItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reports the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

// -- Listeners -- 

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is taken from the LocalBinder's serviceRef.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying()) {
            	// A paused track on this list starts the blinking time text at once.
            	if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            		if (blinker != null) {
            			blinker.start();
            		}
            	}
            }
            // Sync playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this list; for the same list this screen takes the
                // service's object, so both share one instance and its current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Add activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // Sync playlists
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay here takes the stopped-or-paused test that refreshPlaylistAdapter
                // applies, so a track already playing or paused on this list is not restarted.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startsTrack = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayIndex >= 0) {
                    if (startsTrack) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startsTrack) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };
        
    /**
     * The cache sync needs the bound cache service and the list: it starts from whichever of the
     * two comes last, unless one is still running.
     */
    private void startCacheSync() {
        if (cacheBound && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio94275.this;
            cacheSyncTask.execute();
        }
    }

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            // The current cache file is set before the stored entries are merged in, then a sync
            // starts if the list is ready.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio94275_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache controller is dropped with the connection.
            cacheController = null;
        }

    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this list.
            if (!isPlaylistPlaying()) {
            	return;
            }
            if ("com.mivorio.dev295341.app463461.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev295341.app463461.extra.STATE");
                intent.getIntExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is null or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar and time text, stops blinking with the time
                    // visible, and clears the title unless it already shows no_track.
                    case Stopped:
                        // Reset UI
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
    	                if (blinker != null && timeCurrentView != null) {
    	                    blinker.stop();
    	                    timeCurrentView.setVisibility(View.VISIBLE);
    	                }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        	setTrackTitle("");
                        }
                        break;
                        
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
    	                if (blinker != null && timeCurrentView != null) {
    	                    blinker.stop();
    	                    timeCurrentView.setVisibility(View.VISIBLE);
    	                }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                        
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
    	                if (blinker != null && timeCurrentView != null) {
    	                    blinker.stop();
    	                    timeCurrentView.setVisibility(View.VISIBLE);
    	                }
                        break;
                        
                    // Paused starts the blinker; the other states stop it and leave the time text
                    // visible.
                    case Paused:
                        updatePlayPauseButtons(false);
    	                if (blinker != null) {
    	                    blinker.start();
	                    }
                        break;
                        
                    default:
                        break;
                }
			    // Rows are redrawn after every state change so their indicators follow the
			    // service.
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
	                adapter.notifyDataSetChanged();
				}

            } else if ("com.mivorio.dev295341.app463461.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position updates the seek bar when it is held, and the time text in
                // both cases.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app463461.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormat.format(position);
                    setCurrentTimeText(text);
        	    } else {
                    int position = intent.getIntExtra("com.mivorio.dev295341.app463461.extra.SEEK_POSITION", 0);
                    String text = TimeFormat.format(position);
                    setCurrentTimeText(text);
        	    }
                
            } else if ("com.mivorio.dev295341.app463461.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev295341.app463461.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a title other than no_track is
                // blanked.
                if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
                } else {
                	if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                		&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
                		title = "";
                	}
                }
                setTrackTitle(title);
                
            } else if ("com.mivorio.dev295341.app463461.broadcast.TRACK_CHANGED".equals(action)) {
                
            } else if ("com.mivorio.dev295341.app463461.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev295341.app463461.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev295341.app463461.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service has no list or
                // holds the same list as the old one, so only then does the new list go to the
                // service.
                boolean attachedToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Replace pointer to new playlist
                Playlist newPlaylist = Radio94275_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                	// Stored shuffle and repeat modes are applied to the loaded list because the
                	// loaded list may carry other modes.
                	playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                syncWithService(playlist);
	                refreshPlaylistAdapter();
	                startCacheSync();
					// A loaded list is saved again; an expanded list is not, since its expand
					// intent asks for saving itself.
					savePlaylist();
	       			if (attachedToService) {
						// Update service
	            		audioService.setPlaylist(playlist);
	                	audioService.playerType = 3;
					}
					// Update UI
	        		refreshPlaybackUi();
	                if (audioService != null && isPlaylistPlaying()) {
	                	if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	                		if (blinker != null) {
	                			blinker.start();
	                		}
	                	}
	                }
                }

            } else if ("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// With no stored list to load, one is built by expanding the resources.
            	expandPlaylist();
 
 			} else if ("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachedToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace pointer to new playlist
                Playlist newPlaylist = Radio94275_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                	playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
	                syncWithService(playlist);
	                refreshPlaylistAdapter();
	                startCacheSync();
   					if (attachedToService) {
						// Update service
                		audioService.setPlaylist(playlist);
            			audioService.playerType = 3;
					}
                }

        		// Progress is hidden after an expand result even when no list came back.
        		hideRefreshProgress();
                
            } else if ("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev295341.app463461.Radio94275.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only a failed
                    // expand changes the UI by hiding progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                		hideRefreshProgress();
                        break;
                    case ERROR_SAVING:
                		break;
                	case ERROR_LOADING:
                		break;
					default:
						break;
                    }
                }
            }
		}        
    }

    /**
     * Reschedules itself every 1000 ms while the service plays, posting on the seek bar when held
     * and on the time text otherwise; it stops rescheduling once playback ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int value;
                if (seekBar != null) {
                    value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        String text = TimeFormat.format(value);
                        setCurrentTimeText(text);
                    } else {
                        seekBar.setProgress(value);
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    value = audioService.getPosition();
                    if (value != -1) {
                        String text = TimeFormat.format(value);
                        setCurrentTimeText(text);
                    } else {
                        String text = "0:00";
                        setCurrentTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; started on pause and stopped on
     * the other states.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; otherwise any phone type but NONE
		// does.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Runs on a background thread, reading the activity's list and services through the activity
	 * field set before execute; it reconciles cache entries with files on disk and with what the
	 * service plays, and returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Radio94275 activity;
		
		@Override
    	protected final Object doInBackground(Object[] params) {
			boolean dataChanged = false; // Flag when cache data updated
			
			Playlist uiPlaylist = activity.playlist;
			if (uiPlaylist != null && activity.audioCacheService != null) {
				// With caching off, entries marked cached are cleared and downloaded ones go back
				// to NONE.
				boolean caching = NetworkUtils.isCachingAllowed();
				boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used, so no row
					// counts as current.
					AudioItem audioItem = (isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrent = item.isSameAs(audioItem);
							AudioCacheService cacheService = activity.audioCacheService;
							if (cacheService.hasEntry(uri)) {
								// Cache item already exists, so check if file is still there (and change state)
								CacheItem cacheItem = cacheService.getItem(uri);
								// A cached entry whose file is gone, or with caching off, is
								// marked not cached; a DOWNLOADED entry with its file becomes
								// cached, otherwise NONE.
								if (cacheItem.cached) {
									boolean bKeep = (caching && activity.isCachedFileAvailable(uri));
									if (!bKeep) {
										cacheService.setInCache(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean retain = (caching && activity.isCachedFileAvailable(uri));
									if (retain) {
										cacheService.setInCache(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloads are handed to the service again,
								// except for live streams and items that cannot be downloaded.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										cacheService.queueDownload(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingList || !isCurrent)) {
									// Mark as stopped
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other state it is skipped and its entry left
							// alone.
							if (isPlayingList && isCurrent) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
		            		    	if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
		                			} else {
										playState = CacheItem.CacheState.PLAYING;
									}
		            			} else {
		            				if (!activity.audioService.isPaused()) {
		            					continue;
		            				}
									playState = CacheItem.CacheState.PAUSED;
		            			}
								cacheService.setState(uri, playState);
								dataChanged = true;
							}
						}
					}
				} else {
					// From UI list
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							AudioCacheService cacheService = activity.audioCacheService;
							if (cacheService.hasEntry(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean bKeep = (caching && activity.isCachedFileAvailable(uri));
									if (!bKeep) {
										cacheService.setInCache(uri, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean retain = (caching && activity.isCachedFileAvailable(uri));
									if (retain) {
										cacheService.setInCache(uri, true);
									} else {
										cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}
			return dataChanged;
		}
		
	    @Override
        protected final void onPostExecute(Object result) {
	        Boolean dataChanged = (Boolean) result;
			// Rows are redrawn on the main thread only when the task was not cancelled and data
			// changed.
			if (!isCancelled()) {
				if (dataChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
	                	adapter.notifyDataSetChanged();
					}
    			}
			}
	    }
	    
	    @Override
	    protected final void onCancelled() {
        }
	}
    
}
