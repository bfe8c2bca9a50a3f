/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with an
 * AudioCacheService handling downloads and cached files. onCreate either builds the playlist from
 * resource arrays or asks Radio94269_PlaylistManager to load it, and PlaylistManagerReceiver later
 * installs the loaded list, matches it to the service, redraws the rows and starts a
 * CacheSyncTask. onStart binds both services and registers three local receivers, and onStop saves
 * an expandable list, cancels the sync and undoes the binds and registrations. The buttons, the
 * track context menu, the receivers and the track-info dialogs all share the playlist,
 * audioService and audioCacheService fields, and each path checks them for null because the
 * service connections can arrive after the UI first uses them.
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
 * An activity for viewing a list of audio items.
 */
public class Radio94269 extends MivorioActivity
    implements View.OnClickListener,
        AudioListAdapter.OnTrackPlayListener,
        AudioListAdapter.OnTrackMenuListener {

  /**
   * Builds the string "radio_event" by lower-casing the category name and appending a fixed
   * suffix.
   */
  private static String getAnalyticsEvent() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Theme resource resolved once in onCreate through ThemeHelper, with -1 meaning not yet
   * resolved; it is later passed to ThemeHelper.getAppName to build the share text used when a
   * track cannot be described.
   */
  int themeResId = -1;

  /**
   * A ringtone request kept across the write-settings and storage-permission round trips. The code
   * is the sound type (1 ringtone, 2 notification, 3 alarm) and the track is a playlist index; -1
   * in either field means nothing is pending, and every cancel or deny path resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestTrack = -1;

  /**
   * Refreshed from PodcastPreferences in onStart, while the intents and service calls in this
   * class pass the literal player type 3.
   */
  private SourceType playerType = SourceType.STREAM;

  /**
   * One Toast reused by showToast, so a new shuffle or repeat message replaces the text on screen
   * rather than queueing behind an earlier toast.
   */
  private Toast toast = null;

  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio94269_activity_title);
  }

  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Parent activity class names come from the shared activity_000_classes array resource.
   */
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared static ParentChecker, passing this activity and the key "material".
   */
  protected boolean isParentReachable() {
    return parentChecker.isParentReachable(this, "material");
  }

  /**
   * Static, so a single checker is shared by every instance of this activity.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to continue or
   * drop a pending ringtone request.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

  // Temporary toolbar color.
  private int toolbarColor;
  /**
   * Tint for the play, pause and stop icons and for the title and time text. applyThemeColor
   * replaces this translucent-white default with the toolbar theme's primary color or with a color
   * from the toolbar swatch.
   */
  private int accentColor = 0xdfffffff;
  /**
   * Derived from accentColor by ThemeUtils.getToolbarAccentColor when a toolbar theme attribute
   * exists, and otherwise equal to accentColor.
   */
  private int secondaryAccentColor = 0xdfffffff;

  // View that shows the status text of the current track.
  private TextView trackTitleView;
  /**
   * The last text put into the title view. It is kept even when the view is missing so it survives
   * recreation under STATUS_TEXT, and the Stopped handling reads it to tell whether a track name
   * is still shown.
   */
  private String statusText;
  /**
   * The buttons are looked up in onCreate after the control stub is inflated, and
   * updatePlayPauseButtons looks them up again while still null; only one of play and pause is
   * visible at a time.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  // Services and service connections
  private AudioService audioService; // Service that runs the radio player
  /**
   * Taken from the cache service's binder once connected and null before that; the download, queue
   * and delete menu actions fall back to starting the cache service with an intent while it is
   * null.
   */
  private AudioCacheService audioCacheService;
  /**
   * serviceBinding is set when bindService is requested and serviceBound when the connection
   * arrives. onStart checks both so it never binds twice, and onStop unbinds when either is set,
   * because a requested bind must be released even if it has not connected yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * True from the cache connection until onStop or a disconnect; startCacheSync requires it.
   */
  private boolean cacheServiceBound;

  /**
   * Each receiver is created and registered with the local broadcast manager in onStart and
   * unregistered and nulled in onStop; the null checks in onStart keep each one registered at most
   * once.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Obtained in onCreate, before onStart registers any receiver with it.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * The running or last cache sync; startCacheSync starts a new one only when this is null or
   * finished, and onStop cancels it and clears the field.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Switches for the track context menu: onCreateTrackMenu adds an entry only when its flag is
   * set, and onContextItemSelected checks the same flag again before acting. The ringtone,
   * notification and alarm switches start off, and sharing starts on.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  /**
   * When true the share item stays in the options menu and is shown as an action with an icon;
   * when false it is removed from the menu.
   */
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the blink cycle for the current-time text; progressBlinker applies it to the view and
   * then flips it on each run.
   */
  private boolean progressVisible = false;

  /**
   * Main-thread handler used to post the track-info work and error toasts out of dialog
   * preparation, and to show the gathered info.
   */
  private final Handler handler = new Handler();

  /**
   * Rotation of the default display read at the end of onCreate; -1 until then or if no display is
   * returned.
   */
  private int displayRotation = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
   */
  private boolean retainingInstance;

  /**
   * Callbacks for service binding, passed to bindService()
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    // Called when the connection with the service is established
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Get the LocalService instance
      LocalBinder binder = (LocalBinder) service;
      // The binder exposes the service through a reference whose get() result is stored as is, so
      // audioService can still be null here and each use below checks it.
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Brings the title, time and play/pause buttons in line with what the service is already
      // doing; refreshPlaybackUi does nothing unless the service holds this playlist.
      refreshPlaybackUi();
      // A track that was paused before the activity connected shows the same blinking time that a
      // Paused broadcast starts.
      if (audioService != null && isPlayingThisPlaylist()) {
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Paused) {
          if (progressBlinker != null) {
            progressBlinker.start();
          }
        }
      }

      // The service may already hold a list from an earlier session. If it is the same playlist,
      // the service's copy replaces this activity's so both share one current index and playback
      // state; if the service holds no list or an empty one, it takes this activity's list. A
      // different non-empty list is left in the service, and the adapter keeps this activity's
      // list.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
              listAdapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }

        // Start the track requested by the launching intent, if any, unless the service is already
        // busy with this playlist: as in refreshPlaylistView, only a stopped service or one paused
        // on another playlist starts it.
        boolean startsTrack = audioService.isStopped()
            || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
        // An explicit AutoPlayTrack index from the intent wins over the default start at track 0.
        // Both requests are cleared here whether or not a track started, so a later playlist load
        // does not start one again. For example, AutoPlayTrack 3 with a stopped service plays
        // track 3 and leaves autoPlayTrack -1 and autoPlayPending false.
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

    // Called when the connection with the service disconnects
    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last value until onDestroy nulls it.
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService, bound in onStart next to the audio service and released in
   * onStop.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Get the LocalService instance
      LocalBinder binder = (LocalBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      // The cache service is first pointed at the shared cache file, then loadAndMerge is given
      // this activity's own cache file; the sync started next reads the entries these calls leave
      // in the service.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio94269_cache.dat");
      // If the playlist is already present, this connection is the later of the two prerequisites
      // and starts the sync; otherwise the playlist load starts it.
      startCacheSync();
    }

    // Called when the connection with the service disconnects
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // cacheController is dropped together with the connection.
      cacheController = null;
    }
  };

  /**
   * The cache sync needs the bound cache service and the list: it starts from whichever of the two
   * comes last, unless one is still running.
   */
  private void startCacheSync() {
    // A FINISHED AsyncTask cannot be executed again, so a new instance is created; a pending or
    // running task is left alone, so a second sync is not started while one is under way.
    if (cacheServiceBound && playlist != null
        && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
      cacheSyncTask = new CacheSyncTask();
      // owner gives the task the activity's playlist and services, which it reads from its
      // background thread.
      cacheSyncTask.owner = Radio94269.this;
      cacheSyncTask.execute();
    }
  }

  /**
   * Private preference file under a fixed name, storing PLAYLIST_MODE and REPEAT_MODE for
   * getPlaylistShuffleMode and getRepeatMode.
   */
  private SharedPreferences getPlayerPreferences() {
    return this.getSharedPreferences("com.mivorio.dev295341.app463461.AudioActivity", Context.MODE_PRIVATE);
  }

  /** The mode stored under REPEAT_MODE, OFF when none is stored. */
  private Playlist.RepeatMode getRepeatMode() {
    String name = getPlayerPreferences().getString("REPEAT_MODE", null);
    // Enum.valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
    // constant.
    return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
  }

  /**
   * Each run toggles the current-time view between visible and invisible, starting from the phase
   * held in progressVisible. The blinker is started for a paused track and stopped, with the view
   * forced visible again, on Preparing, Playing and Stopped.
   */
  private Blinker progressBlinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (progressVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        progressVisible = !progressVisible;
      }
    }
  });

  // This job repetitively updates the progress bar during playback.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Reads the position from the service and reposts itself one second later only while the
      // service is playing, so the chain ends by itself after a pause or stop. A position of -1
      // means the service has none and the time shows 0:00.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          // Without a seek bar only the time text is updated, and the next run is posted on the
          // time view.
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Cleared when the cache service disconnects.
   */
  private CacheController cacheController;

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState); // Always call the superclass method first

    // Set before onStart, which registers the receivers with it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    super.setToolbarTitle(R.string.Radio94269_activity_title);

    // The radio control layout replaces the music_controls stub. An inflated id of -1 (View.NO_ID)
    // lets the inflated root keep the id from its own layout, and a stub that inflates nothing is
    // hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // The controls come from the inflated layout, so any of them may be missing; a click listener
    // is set only on those found.
    playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // Get the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip measuring itself again when the adapter's items
    // change.
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // themeResId is resolved once per instance, on the first onCreate.
    if (themeResId == -1) {
      themeResId = ThemeHelper.getThemeId(this);
    }

    // resumingTrackInfo records whether a track-info dialog or lookup was in progress before
    // recreation; together with showingTrackInfo it makes the playlist load below pass a maximum
    // age of 0 instead of a day.
    boolean resumingTrackInfo = false;
    if (savedInstanceState != null) {
      resumingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      this.showingTrackInfo = resumingTrackInfo;
      this.lastBadTrackInfoHtml = savedInstanceState.getString(LAST_BAD_HTML);
      this.trackInfoItem = savedInstanceState.getParcelable(TRACK_INFO_BEING_GOTTEN);
      // A saved item means a lookup was cut off by recreation, which also counts as resuming track
      // info.
      if (this.trackInfoItem != null) {
        resumingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
      // Restoring the status text redraws the title view at once, before any service connection.
      this.statusText = savedInstanceState.getString(STATUS_TEXT);
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    }

    // Is there an auto-play request in the intent?
    boolean withoutPlayOnLoad = false;
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack names a track index to start, -1 when absent; a launch marked
      // fromNotification does not auto-play the first track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      withoutPlayOnLoad = intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play of the first track applies only to a fresh launch, not after recreation and not
    // from a notification. For example, a fresh launch with no extras gives autoPlayTrack -1 and
    // autoPlayPending true, so track 0 starts once both the service and the playlist are present.
    autoPlayPending = savedInstanceState == null && !withoutPlayOnLoad;

    // Build the playlist
    boolean isLoading = Radio94269_PlaylistManager.isLoading(this);
    if (!isLoading) {
      // An expandable playlist is loaded by the playlist manager from a saved JSON file; otherwise
      // it is built here from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this,
                                                  R.array.Radio94269_track_types,
                                                  R.array.Radio94269_track_files);
      if (playlistExpandable) {
        // Expandable lists get the refresh item in the options menu.
        needRefreshAction = true;
        long maxAgeMilliSecs;
        // Refresh the saved playlist when it is older than a day,
        // unless track info is being shown.
        if (showingTrackInfo || resumingTrackInfo) {
          maxAgeMilliSecs = 0;
        } else {
          // 24 hrs in milliseconds
          maxAgeMilliSecs = 1000 * 60 * 60 * 24;
        }
        Intent svcIntent;
        svcIntent = new Intent("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.action.LOAD",
            null, this, Radio94269_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME",
                           "Radio94269_playlist.json");
        svcIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.MAX_AGE_MILLISECS",
                           maxAgeMilliSecs);
        // The result arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which makes the receiver queue an expansion from the resources.
        startService(svcIntent);
      } else {
        // The list is built with the stored shuffle mode, repeat off, the AUTOMATIC type and the
        // class name as id, the same settings queuePlaylistLoad gives an expanded list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageFolder = "Radio94269/radio_playlist_463461_295341_94269";
        builder = builder.fromResources(this,
            R.array.Radio94269_track_files,
            R.array.Radio94269_track_titles,
            R.array.Radio94269_track_descriptions,
            R.array.Radio94269_track_types);
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        // With the list built at once, the rows are filled now; the cache sync waits for the cache
        // connection, which calls startCacheSync.
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // After recreation the saved flags are kept; on a fresh launch they are recomputed from the
      // resources.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio94269_track_types, R.array.Radio94269_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion already under way shows the refresh spinner, or marks it to start once the
      // menu item exists.
      if (Radio94269_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 selects the toolbar theme's primary color; onToolbarSwatchReady calls this again later
    // with a swatch color.
    applyThemeColor(-1); // Set to app theme color.

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the write-settings screen: when the permission is now granted, the saved ringtone
    // request goes on to the storage-permission step; otherwise the saved request is dropped.
    switch (requestCode) {
      case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
            setRingtoneWithPermission(pendingRequestCode, pendingRequestTrack);
          }
        } else {
          pendingRequestCode = -1;
          pendingRequestTrack = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Settings.System.canWrite exists from API 23 (M); below that no runtime check applies and the
   * result is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Devices whose phone type is PHONE_TYPE_NONE report false; a missing TelephonyManager counts as
   * capable. The result hides the ringtone entry and refuses to set a ringtone.
   */
  private boolean isPhoneCapable() {
    boolean result = true;
    TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tManager != null) {
      if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        result = false;
      }
    }
    return result;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Sets the trackTitleView text to the given status text.
   *
   * @param title Status text to show.
   */
  private void setTrackTitle(String title) {
    // The text is stored even when the view is absent so it can be saved and restored.
    this.statusText = title;
    // trackTitleView is set to null by playTrack and onStop, which makes the next call look the
    // view up again and lets refreshPlaybackUi refill the title from the service.
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * A color of -1 means use the theme: the primary color of the toolbar theme's context, or the
   * current accentColor if no toolbar theme attribute resolves; any other value is taken as the
   * accent. The accent is then applied with SRC_IN to the three buttons, so the icon shapes take
   * that color, and to the title and time text.
   */
  private void applyThemeColor(int color) {
    if (color == -1) {
      int toolbarResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarResId != 0) {
        int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarResId));
        accentColor = primaryColor;
      }
    } else {
      accentColor = color;
    }
    secondaryAccentColor = accentColor;
    int toolbarResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarResId != 0) {
      secondaryAccentColor = ThemeUtils.getToolbarAccentColor(ThemeUtils.getThemedContext(this, toolbarResId), accentColor);
    }
    // Play button
    ImageView playButtonImage = (ImageView) findViewById(R.id.play);
    if (playButtonImage != null) {
      playButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    // Pause button
    ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
    if (pauseButtonImage != null) {
      pauseButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    // Track title view
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(accentColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(accentColor);
    }
    // Stop button
    ImageView stopButtonImage = (ImageView) findViewById(R.id.stop);
    if (stopButtonImage != null) {
      stopButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The menu item id carries the row's playlist index and the group id the action, as
   * onCreateTrackMenu adds them: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Groups 11
   * to 19 play after download, queue a download, cancel it, play, pause, stop, reset progress and
   * delete the cached file.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();
    // An id of -1 is no row index, so the superclass handles the item.
    if (itemIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      // The item is recorded and the progress dialog shown; onPrepareDialog then starts the
      // metadata lookup for trackInfoItem.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            trackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;
      case 1:
        // Setting a sound needs the write-settings permission first;
        // requestWriteSettingsPermission remembers the type and index so onActivityResult can
        // continue after the settings screen.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, itemIndex);
          } else {
            requestWriteSettingsPermission(1, itemIndex);
          }
        }
        return true;
      case 2:
        if (notificationSoundAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, itemIndex);
          } else {
            requestWriteSettingsPermission(2, itemIndex);
          }
        }
        return true;
      case 3:
        if (alarmSoundAllowed) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, itemIndex);
          } else {
            requestWriteSettingsPermission(3, itemIndex);
          }
        }
        return true;
      case 4:
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              // The share text names the item; the app name is used when that text is empty.
              String station = describeItem(audioItem);
              if (station.length() == 0) {
                station = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, station);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // The play request is wrapped in a PendingIntent that goes to the cache service with
            // the download. The intent carries the row index, player type 3, the playlist id, the
            // manager's action prefix and, when present, the title.
            int pendingId = NotificationIds.nextId();
            String title = audioItem.title;
            Intent playIntent =
                new Intent("com.mivorio.dev295341.app463461.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX", itemIndex);
            playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 3);
            if (playlist != null) {
              playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYLIST_MANAGER_PREFIX",
                Radio94269_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev295341.app463461.extra.TITLE", title);
            }
            // Loads the playlist if the activity isn't running when playback starts.
            Intent loadIntent = Radio94269_PlaylistManager.createLoadIntent(this,
                "Radio94269_playlist.json");
            // Each PendingIntent gets its own request code from NotificationIds, so the load and
            // play intents do not replace each other.
            playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, pendingId, playIntent, 0);
            // A null PendingIntent ends the action with an error toast and no download.
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise the cache service is started
            // with a DOWNLOAD intent carrying the URL and the same PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
            } else {
              Intent cacheIntent = new Intent(
                  "com.mivorio.dev295341.app463461.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", audioItem.url);
              // Set AudioCacheService to start playback once the download completes
              cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.AUTOPLAY", true);
              cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(cacheIntent);
            }
            // Log an event
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio94269");
            return true;
          }
        }
        return true;
      case 12:
        // Queues a download without playing; live streams and items that are not downloadable are
        // skipped, as for group 11.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.queueDownload(audioItem.url);
              return true;
            }
            Intent cacheIntent = new Intent(
                "com.mivorio.dev295341.app463461.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", audioItem.url);
            cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.AUTOPLAY", false);
            startService(cacheIntent);
            return true;
          }
        }
        return true;
      case 13:
        // Cancelling needs the bound cache service; without it the action does nothing.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.url);
            return true;
          }
        }
        return true;
      case 14:
      // Groups 14 and 15 both play the row, as tapping it does.
      case 15:
        playTrack(itemIndex);
        // Log an event
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio94269");
        return true;
      case 16:
        // Pause and stop apply only when the service holds this list and the row is its current
        // track, so the menu on any other row does nothing.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case 18:
        // Resets saved progress. For the current track of this list the service's progress and the
        // cache entry are both reset; for any other row only the cache entry, which needs the
        // bound cache service. The rows are redrawn only when something was reset.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.resetProgress();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.urlAt(itemIndex), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.urlAt(itemIndex), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
              listAdapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case 19:
        // Deletes the cached file, directly through the bound cache service or by starting it with
        // a DELETE intent.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.url);
              return true;
            }
            Intent cacheIntent = new Intent(
                "com.mivorio.dev295341.app463461.AudioCache.action.DELETE",
                null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", audioItem.url);
            startService(cacheIntent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  // Setting ringtone, notification and alarm sounds

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument; dismissing
    // with back goes to the cancel listener.
    new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Stores the request, then asks the user to open the system write-settings page for this
   * package; OK opens it for a result, while cancel or dismissal drops the stored request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingRequestTrack = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev295341.app463461"));
                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
          }
        }
    );
  }

  private void setRingtoneWithPermission(int type, int itemIndex) {
    // The request code passed to requestPermissions is the ringtone type, so
    // onRequestPermissionsResult can tell which sound to set; pendingRequestTrack holds the item
    // index for that callback.
    this.pendingRequestCode = type;
    this.pendingRequestTrack = itemIndex;
    // The write-external-storage permission is checked next; when it is already granted the sound
    // is set at once and the pending request is cleared.
    int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // When the platform asks for a rationale, an explanation dialog comes first, and its OK
      // requests the permission with the stored type as request code.
      if (showRationale) {
        // Explain why we need the permission here
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio94269.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
              }
            }
        );
      } else {
        // No explanation needed, just request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      // Maps the type code to the RingtoneManager type it stands for.
      switch (type) {
        case 1:
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      this.pendingRequestCode = -1;
      this.pendingRequestTrack = -1;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // The request code is the sound type from setRingtoneWithPermission and the track comes from
    // pendingRequestTrack. Example: a notification-sound request for row 5 arrives as requestCode
    // 2 and sets TYPE_NOTIFICATION for item 5.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // The pending request is cleared whatever the result, including for codes passed to the
    // superclass.
    pendingRequestCode = -1;
    pendingRequestTrack = -1;
  }

  /**
   * Any type other than the three RingtoneManager types throws IllegalArgumentException; the
   * callers here pass only those three.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int nameRes = -1;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        nameRes = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameRes = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameRes = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(nameRes);
  }

  /**
   * Checks run in order: mounted external storage, a playlist, a valid index, then not a live
   * stream and, for ringtones only, a device with telephony. Only then is SetRingtoneService
   * started with the item, the playlist's audio folder and the type; each failed check shows its
   * own toast.
   */
  private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemIndex)) {
          audioItem = playlist.getItem(itemIndex);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          } else {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.mivorio.dev295341.app463461.SetRingtoneService.AUDIO_ITEM", audioItem);
            ringtoneIntent.putExtra("com.mivorio.dev295341.app463461.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            ringtoneIntent.putExtra("com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Auto-play requests from the launching intent, used up by the service connection or
   * refreshPlaylistView, whichever first finds both the service and the playlist present.
   */
  private boolean autoPlayPending = false;
  private int autoPlayTrack = -1;


  /**
   * Switches to the selected track and starts playing it.
   *
   * @param trackIndex Index of the selected track.
   */
  private void playTrack(int trackIndex) {
    // The current index is set on this list first, so setPlaylist below gives the service a list
    // that already points at the track.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    // The item comes from the adapter, so nothing plays before the list view has an adapter.
    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem playItem = null;
    if (listAdapter != null) {
      playItem = (AudioItem) listAdapter.getItem(trackIndex);
    }

    if (playItem != null) {

      if (audioService != null) {

        // The service gets this list before the play intent, which names only the index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent playIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX", trackIndex);

        startService(playIntent);

        // Cleared so the next refreshPlaybackUi reloads the title from the service.
        trackTitleView = null;

        // If the connection is not up, the same intent is used to bind again; otherwise the UI is
        // refreshed now.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * The service's playing state counts only for this list: while another list plays, play stays
   * visible and pause hidden.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns whether the audio service is playing this activity's playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Resolves the item's URL to a local path through the cache service and checks that the file
   * exists; a null or empty path or an unbound service gives false.
   */
  private boolean isCachedFileOnDisk(String filePath) {
    return audioCacheService != null && filePath != null && filePath.length() > 0
        && new File(audioCacheService.getFilePath(filePath)).exists();
  }

  /**
   * When a row is tapped, playTrack is
   * called to start playing that track
   *
   * @param position Position of the selected item in the adapter.
   */
  @Override
  public final void onTrackPlay(int position) {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    // Log an event
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio94269");
  }

  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position) {
    // Each entry uses the row index as item id and the action as group id, which
    // onContextItemSelected reads back. The info entry needs an item, and the ringtone entry also
    // needs a device with telephony.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && isPhoneCapable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  private void refreshPlaybackUi() {
    // Runs only while the service holds this list. The title is reloaded only when trackTitleView
    // is null, which playTrack and onStop arrange.
    if (audioService != null && isPlayingThisPlaylist()) {
      boolean hasTrack = false;
      if (audioService != null) {
        hasTrack = audioService.hasTrack();
      }
      if (hasTrack) {
        if (trackTitleView == null) {
          String trackTitle = audioService.getNowPlayingText();
          setTrackTitle(trackTitle);
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormat.format(position));
        } else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying() && currentTimeView != null) {
          // One chain at a time: a chain already posted is replaced.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        // With no track loaded the time shows 0:00.
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void savePlaybackState() {
    // Stores the first fully visible row, or 0 when none is, so refreshPlaylistView can scroll
    // back to it, plus the list's playback state and current index. Example: with rows 4 to 9
    // fully shown, listIndex becomes 4.
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
      if (state != null) {
        SharedPreferences.Editor editor = state.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes at once and returns when the values are stored.
          editor.commit();
        }
      }
    }
  }

  private TextView currentTimeView;

  /**
   * The view is looked up on first use and kept; a missing view makes the call do nothing.
   */
  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * Looked up only when a Stopped broadcast arrives and cleared in onStop; every use checks it for
   * null.
   */
  private SeekBar seekBar;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Applies the mode to this list and to the service's list, then stores it under PLAYLIST_MODE so
   * getPlaylistShuffleMode and newly built lists pick it up; the toast shows only for a non-empty
   * message.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences playerPrefs = getPlayerPreferences();
    if (playerPrefs != null) {
      SharedPreferences.Editor editor = playerPrefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through setRepeatMode, this list through its field, and REPEAT_MODE
   * stores it for getRepeatMode, which the repeat indicator and loaded lists read.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences playerPrefs = getPlayerPreferences();
    if (playerPrefs != null) {
      SharedPreferences.Editor editor = playerPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          // Play gives the service this list and starts the list's current index, or index 0
          // without a list.
          if (audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
              trackIndex = playlist.getCurrentIndex();
            }
            playIntent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 3);

            startService(playIntent);

            // Log an event
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio94269");
          }
          break;
        case R.id.pause:
          // Pause and stop go to the service whatever list it holds.
          if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        case R.id.prev:
          // Previous and next are sent to the service only when it holds this list; otherwise only
          // this list's current index moves and the rows are redrawn.
          if (isPlayingThisPlaylist()) {
            Intent prevIntent = new Intent(audioService.getPreviousAction(),
                null, this, audioService.getClass());
            startService(prevIntent);
          } else {
            if (playlist != null) {
              playlist.previous();
              RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
              if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.next:
          if (isPlayingThisPlaylist()) {
            Intent nextIntent = new Intent(audioService.getNextAction(),
                null, this, audioService.getClass());
            startService(nextIntent);
          } else {
            if (playlist != null) {
              playlist.advance(Playlist.AdvanceMode.MANUAL);
              RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
              if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
              }
            } else {
              Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
          }
          break;
        case R.id.indicator_shuffle:
          // The toggle reads the stored mode: SEQUENTIAL turns shuffle on and any other mode turns
          // it off.
          if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          // Each tap steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
          Playlist.RepeatMode currentRepeatMode = getRepeatMode();
          switch (currentRepeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF,
                  getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    }

  }

  /**
   * An AsyncTask that brings the cache state of each playlist item in line
   * with the cached files and the player. Queued items are downloaded when
   * auto download is enabled.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute; the background pass reads the activity's fields through it.
     */
    Radio94269 owner;

    @Override
    protected final Object doInBackground(Object[] arguments) {
      // Runs off the main thread and returns whether any cache entry was changed, which
      // onPostExecute uses to decide whether to redraw.
      boolean changed = false;

      if (owner.playlist != null && owner.audioCacheService != null) {
        // Get network state
        boolean wifi = NetworkUtils.isCachingAllowed();
        // wifi, from isCachingAllowed, gates the on-disk check: when it is false, every cached
        // file counts as missing.
        boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          // With the service bound, play states are synced too: only the service's current item,
          // and only when the service holds this list, may be set to STREAMING, PLAYING or PAUSED.
          boolean inPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          AudioItem currentItem = inPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = owner.playlist.size();
          // The loop stops early once the task is cancelled, which onStop does.
          for (int i = 0; i < count &&
              !this.isCancelled(); i++) {
            AudioItem audioItem = owner.playlist.getItem(i);
            if (audioItem != null) {
              String itemPath = audioItem.url;
              // The current item is AudioItem.empty() when the service plays another list, so no
              // row matches it.
              boolean isCurrentItem = audioItem.isSameAs(currentItem);

              boolean hasEntry =
                  owner.audioCacheService.hasEntry(itemPath);
              if (hasEntry) {
                CacheItem item = owner.audioCacheService.getItem(itemPath);
                // A cached entry whose file is gone is marked not cached. A DOWNLOADED entry not
                // yet marked cached becomes cached when its file exists, or is reset to NONE.
                if (item.cached) {
                  boolean fileExists = wifi && owner.isCachedFileOnDisk(itemPath);
                  if (!fileExists) {
                    owner.audioCacheService.setInCache(itemPath, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = wifi && owner.isCachedFileOnDisk(itemPath);
                  if (fileExists) {
                    owner.audioCacheService.setInCache(itemPath, true);
                  } else {
                    owner.audioCacheService.setState(itemPath, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // Queued entries go to the download queue when auto download is on and the item is
                // a downloadable non-stream; an entry left PLAYING or STREAMING by a track that is
                // no longer current is set to STOPPED.
                CacheItem.CacheState state = item.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    owner.audioCacheService.queueDownload(audioItem.url);
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  if (!inPlaylist || !isCurrentItem) {
                    owner.audioCacheService.setState(itemPath, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current item takes STREAMING, PLAYING or PAUSED from the service's live state;
              // a stopped service leaves its entry as it is.
              if (inPlaylist && isCurrentItem) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.audioCacheService.setState(itemPath, CacheItem.CacheState.STREAMING);
                  } else {
                    owner.audioCacheService.setState(itemPath, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (owner.audioService.isPaused()) {
                  owner.audioCacheService.setState(itemPath, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the service only the cached flag and the DOWNLOADED state are matched to the
          // files, and every entry that reaches the end of the body counts as a change.
          int count = owner.playlist.size();
          for (int i = 0; i < count &&
              !this.isCancelled(); i++) {
            AudioItem audioItem = owner.playlist.getItem(i);
            if (audioItem != null) {
              String itemPath = audioItem.url;
              if (owner.audioCacheService.hasEntry(itemPath)) {
                CacheItem item = owner.audioCacheService.getItem(itemPath);
                if (item.cached) {
                  if (wifi && owner.isCachedFileOnDisk(itemPath)) {
                    continue;
                  }
                  owner.audioCacheService.setInCache(itemPath, false);
                } else {
                  if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (wifi && owner.isCachedFileOnDisk(itemPath)) {
                    owner.audioCacheService.setInCache(itemPath, true);
                  } else {
                    owner.audioCacheService.setState(itemPath, CacheItem.CacheState.NONE);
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

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The result is the Boolean from doInBackground; the rows are redrawn only when it is true
      // and the task was not cancelled.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter listAdapter = owner.recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * This activity's list: built in onCreate or installed by PlaylistManagerReceiver, and replaced
   * by the service's copy on connect when both are the same playlist; null until one of these
   * happens.
   */
  private Playlist playlist;

  /**
   * The mode stored under PLAYLIST_MODE; when none is stored, this list's, then the service's,
   * then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistShuffleMode() {
    String name = getPlayerPreferences().getString("PLAYLIST_MODE", null);
    // A stored name that is not a ShuffleMode constant makes valueOf throw. Example: no stored
    // name, no list and no service give SEQUENTIAL.
    Playlist.ShuffleMode result = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
    if (result == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      result = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return result;
  }

  /**
   * Asks the playlist manager to expand the playlist from the track resources.
   */
  private void queuePlaylistLoad() {
    // A list built with this activity's settings, without the resource arrays, is placed in the
    // manager's static slot, and the EXPAND intent names the arrays to fill it from and the file
    // to save it to. The result arrives as PLAYLIST_EXPANDED, which stops the refresh spinner
    // started at the end.
    Intent intent = new Intent("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.action.EXPAND",
        null, // Do not set a URI
        getApplicationContext(),
        Radio94269_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.storageFolder = "Radio94269/radio_playlist_463461_295341_94269";
    playlistBuilder.type = Playlist.PlaylistType.AUTOMATIC;
    playlistBuilder.shuffleMode = getPlaylistShuffleMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.id = getClass().getName();
    Radio94269_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
    intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio94269_track_files);
    intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio94269_track_titles);
    intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio94269_track_descriptions);
    intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio94269_track_types);
    intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME",
        "Radio94269_playlist.json");
    // Save the playlist after expanding it.
    intent.putExtra(
        "com.mivorio.dev295341.app463461.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(intent);
    updateRefreshAction();
  }

  private void refreshPlaylistView() {
    // The adapter is created once, with this activity as its play and menu listener; later calls
    // give it the new list.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter listAdapter =
          new AudioListAdapter(this, this, this,
              playlist, R.layout.audio_list_row_radio94269);
      recyclerView.setAdapter(listAdapter);
    } else {
      AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
      if (listAdapter != null) {
        listAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // Scrolls back to the row saved by savePlaybackState, or to the top.
      int start = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(start);
      }
    }

    // Start a requested track unless the service is already busy with this playlist.
    if (playlist != null && audioService != null) {
      // Same rule as the service connection: start only a stopped service, or one paused on
      // another list. Example: with the service paused on this list, an AutoPlayTrack of 2 is
      // dropped and the paused track stays.
      if (autoPlayTrack >= 0) {
        boolean servicePlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsCurrent) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without a pending request the method returns before clearing anything.
        if (!autoPlayPending) {
          return;
        }
        boolean servicePlaylistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsCurrent) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private void savePlaylist() {
    // The list reaches the manager through its static loaded-playlist slot, set before the SAVE
    // intent is started.
    Intent intent = new Intent("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.action.SAVE",
        null, this, Radio94269_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME",
        "Radio94269_playlist.json");
    Radio94269_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Matches a loaded playlist to the track the service is playing and hands it to the service.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // When the service's list does not match this one but is the same playlist as the loaded one,
    // the loaded list's current index is set to the track the service is playing: the service
    // list's index if its item is still the current item, else the loaded list's index of that
    // item, else of its URL. A service list of another playlist returns early; otherwise the
    // playback state is copied and the service takes the loaded list.
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validateState();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = loadedPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = loadedPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * needRefreshAction keeps the refresh item in the options menu; refreshInProgress asks for its
   * spinner and is saved across recreation so onCreateOptionsMenu can start it once the item
   * exists.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  private boolean refreshInProgress;
  private boolean playlistExpandable;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Shown as an action with an icon when sharing from the menu is enabled, removed otherwise.
    if (this.shareMenuEnabled) {
      MenuItem newItem = menu.findItem(R.id.share);
      if (newItem != null) {
        newItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (newItem != null) {
          newItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          newItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // refreshMenuItem is kept only when refresh is wanted, and a pending spinner is started now
    // that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // This is the superclass's three-argument overload.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  private void updateRefreshAction() {
    // Expands the refresh item's action view as a progress indicator when the item exists;
    // otherwise refreshInProgress stays true so onCreateOptionsMenu expands it later.
    boolean doStart = true;

    if (refreshMenuItem != null) {
      doStart = false;
      MenuItemCompat.expandActionView(refreshMenuItem);
    }

    refreshInProgress = doStart;
  }

  private void stopProgressAnimation() {
    // Collapses the spinner if the item exists and clears the request either way.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  /**
   * Builds a share message string that names the given item.
   *
   * @param item Item to describe.
   * @return Share message.
   */
  private String describeItem(AudioItem item) {
    // Example: title "T", artist "A", no album, year "1999" give "T (A, 1999)", and a web link
    // then adds a space and the URL. Without a title the URL alone is used, and the result is
    // always formatted through listening_to.
    String station = "";
    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        station = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          station += " (";
          if (hasArtist) {
            station += artist;
            if (hasAlbum) {
              station += ", " + album;
            }
            if (hasYear) {
              station += ", " + year;
            }
          } else if (hasAlbum) {
            station += album;
            if (hasYear) {
              station += ", " + year;
            }
          } else if (hasYear) {
            station += year;
          }
          station += ")";
        }
        if (item.isWebLink()) {
          if (station.length() > 0) {
            station += " ";
          }
          station += item.url;
        }
      } else if (item.url != null && item.url.length() > 0) {
        station = item.url;
      }
    }
    return getString(R.string.listening_to, station);

  }

  /**
   * Handles the options menu items of this activity.
   *
   * @param item The clicked menu item
   * @return true for events that are handled here or by the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId()) {
      // Refresh saves the scroll row and playback state, then expands the list again from the
      // resources.
      case R.id.refresh:
        savePlaybackState();
        queuePlaylistLoad();
        // Log an event
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio94269");
        Analytics.logEventDetail("Radio", "Refresh", null);
        handled = true;
        break;
      case R.id.goto_current_track:
        // This item only reports that there is no current track.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.share:
        String station = "";
        // Share prefers the service's now-playing text, skipping the no_track placeholder, plus
        // the URL of a web-link item; without a track it describes the list's current item, and
        // the app name is the last resort.
        if (audioService != null && audioService.hasTrack()) {
          String status = audioService.getNowPlayingText();
          if (status != null && status.length() > 0
              && !status.equals(getString(R.string.no_track))) {
            station = getString(R.string.listening_to, status);
          }
          AudioItem statusItem = audioService.getCurrentItem();
          if (statusItem != null && statusItem.isWebLink()) {
            if (station.length() > 0) {
              station += " ";
            }
            station += statusItem.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          station = describeItem(playlist.getCurrentItem());
        }
        if (station.length() == 0) {
          // No track description available. Broadcast name.
          station = getString(R.string.listening_to,
              ThemeHelper.getAppName(this, themeResId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, station);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {

          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      // The shuffle items leave handled false, so the superclass also receives them.
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      case R.id.repeat_mode_all:
        // The repeat items are handled only when a list exists.
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      default:
        break;
    }

    if (!handled) {
      boolean result = super.onOptionsItemSelected(item);
      if (result) {
        handled = true;
      }
    }

    return handled;
  }

  /**
   * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
   */
  public static final String LAST_BAD_HTML = "LastBad7Html";
  public static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  public static final String TRACK_INFO_BEING_GOTTEN = "GettingTrackInfo";
  public static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  public static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  public static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  public static final String TRACK_INFO_YEAR = "TrackInfoYear";
  public static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  public static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  public static final String STATUS_TEXT = "StatusText";
  public static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  public static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  /**
   * Track-info dialog state: the trackInfo strings hold the text onPrepareDialog shows,
   * trackInfoItem is the item being looked up and trackInfoTask is that lookup.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  private View trackInfoView;
  int trackInfoScrollY;
  AutoPlayTaskRunner trackInfoTask;
  /**
   * A live-stream URL equal to this value is not fetched again; its info is shown without stream
   * details.
   */
  volatile String lastBadTrackInfoHtml;

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // trackInfoItem is saved so a track-info lookup cut off by recreation is restarted in
    // onCreate.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable(TRACK_INFO_BEING_GOTTEN, trackInfoItem);
    }
    savedInstanceState.putString(LAST_BAD_HTML, lastBadTrackInfoHtml);
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    // The scroll position is read from the dialog view now, so the info text reopens at the same
    // place.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    // refreshInProgress is saved so the spinner restarts after recreation.
    savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
    savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(STATUS_TEXT, statusText);
  }

  /**
   * Ids for the activity's managed dialogs: 2 shows the gathered info and 3 is the progress dialog
   * whose preparation starts the lookup.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // For the info dialog each section (artist, album, year, trackInfoShoutcast, description) is
    // shown with its heading and divider line only when its text is non-empty, and the title falls
    // back to track_has_no_title.
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          // Null and empty titles both become "", which selects the fallback text.
          String title = trackInfoTitle;
          if (title == null) {
            title = "";
          } else {
            if (title.length() == 0) {
              title = "";
            }
          }
          if (title.length() > 0) {
            textView.setText(title);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              final ScrollView v = scrollView;
              // Restore the scroll position once the view has been laid out.
              v.post(new Runnable() {
                @Override
                public void run() {
                  v.scrollTo(0, trackInfoScrollY);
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
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Preparing the progress dialog starts the lookup for trackInfoItem. Live streams use
      // MetadataFetchTask unless their URL equals lastBadTrackInfoHtml, in which case basic info
      // is shown at once; asset items read the asset file, and other items use RemoteInfoTask.
      final AudioItem trackItem = trackInfoItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          if (isNewBadHtml(trackItem.url)) {
            trackInfoItem = trackItem;
            MetadataFetchTask.Callback callback = new Radio94269StreamInfoCallback(this, trackItem);
            MetadataFetchTask task = new MetadataFetchTask(callback);
            trackInfoTask = task;
            task.execute(trackItem.url);
          } else {
            showTrackInfo(trackItem, AudioResource.empty());
          }
        } else {
          trackInfoItem = trackItem;
          MetadataCallback callback = new Radio94269MetadataCallback(this, trackItem);
          if (trackItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;
            try {
              String filePath = trackItem.url;
              String folder = playlist != null ? playlist.audioFolder : null;
              // Assets sit under the playlist's audio folder when one is set: folder "a" and URL
              // "b.mp3" open "a/b.mp3".
              if (folder != null && !"".equals(folder)) {
                filePath = folder + '/' + filePath;
              }
              AssetFileDescriptor assetFile = getAssets().openFd(filePath);
              task.execute(assetFile);
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                // The item's own info is shown in a later message because this code runs while the
                // dialog is being prepared.
                handler.post(new Radio94269TrackInfoTask(this, trackItem));
              }
            }
          } else {
            RemoteInfoTask task = new RemoteInfoTask(callback);
            trackInfoTask = task;
            task.execute(trackItem.url);
          }
        }
      } else {
        // With no item, a toast is posted and an error event logged.
        if (handler != null) {
          handler.post(new Radio94269ToastTask(this));
        }
        Analytics.logEventDetail("Radio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  boolean isNewBadHtml(String url) {
    // True only for a non-null URL different from lastBadTrackInfoHtml; null gives false.
    boolean result = false;
    if (url != null) {
      if (!url.equals(lastBadTrackInfoHtml)) {
        result = true;
      }
    }
    return result;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      // The info view is inflated when the dialog is created and kept in trackInfoView, which
      // onPrepareDialog fills each time it is shown; closing by OK or back clears
      // showingTrackInfo.
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
                });
        infoDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = infoDialogBuilder.create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
        getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
        getTrackInfoDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
        // request builds a new one.
        getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = getTrackInfoDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // The ad area is loaded again when the superclass signals a delayed load.
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // The lookup is cancelled and the service reference dropped; the services were already unbound
    // in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll row and playback state on every pause.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // AdLoader.reset is called on restart only for expandable lists.
    if (playlistExpandable) {
      AdLoader.reset();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getSourceType(this);
    // Binds only when neither bound nor binding, and the START intent carries player type 3; the
    // cache service is bound on every start.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev295341.app463461.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent("com.mivorio.dev295341.app463461.AudioCache.action.START", null, this,
        AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    // Each receiver is created and registered only if onStop has cleared it.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app463461.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev295341.app463461.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev295341.app463461.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev295341.app463461.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev295341.app463461.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev295341.app463461.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // With no service yet this does nothing, and onServiceConnected refreshes again.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved unless the manager is already saving.
    if (playlistExpandable && !Radio94269_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    // The sync is cancelled, and its loop checks isCancelled between items.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBinding) {
      // The bind is released in onStop to match the bind made in onStart, connected or not.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // The cache connection is released only if it connected.
    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    // The time updates stop here; the service connection made in onStart posts them again.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    // The receivers are unregistered so broadcasts while stopped are not handled; onStart
    // registers new ones.
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Views looked up on first use are released so the next use looks them up again.
    trackTitleView = null;
    seekBar = null;
    stopProgressAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Receives broadcasts from the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // PLAYLIST_LOADED: the loaded list takes the stored repeat and shuffle modes, is matched to
      // the service, shown, synced with the cache and saved back.
      String action = intent.getAction();
      if ("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Whether the service gets the list is decided before playlist is replaced: it does if it
        // has no list or holds the same playlist as the old one.
        boolean updateServicePlaylist = false;
        if (audioService != null) {
          Playlist audioPlaylist = audioService.getPlaylist();
          if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
            updateServicePlaylist = true;
          }
        }
        Playlist.RepeatMode repeatModeToApply = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
        Playlist loadedPlaylist = Radio94269_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatModeToApply;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          startCacheSync();
          savePlaylist();
          if (updateServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingThisPlaylist()) {
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
              if (progressBlinker != null) {
                progressBlinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // With no saved list the list is expanded from the resources.
        queuePlaylistLoad();
      } else if ("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // PLAYLIST_EXPANDED runs as PLAYLIST_LOADED does, without the save and without the
        // playback refresh, since the expand request already asks the manager to save; the spinner
        // stops even when no list came back.
        boolean updateServicePlaylist = false;
        if (audioService != null) {
          Playlist audioPlaylist = audioService.getPlaylist();
          if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
            updateServicePlaylist = true;
          }
        }
        Playlist.RepeatMode repeatModeToApply = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
        Playlist loadedPlaylist = Radio94269_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatModeToApply;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          startCacheSync();
          if (updateServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopProgressAnimation();
      } else if ("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.dev295341.app463461.Radio94269.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText =
            intent.getStringExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // valueOf throws on an unknown status name; only an expansion error stops the spinner.
          PlaylistStatus status =
              PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopProgressAnimation();
              break;
            default:
          }
        }
      }

    }
  }

  /**
   * Receives broadcasts from the cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives broadcasts from the service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts while the service plays another list are ignored.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev295341.app463461.broadcast.STATE_CHANGED".equals(action)) {
        String stateString =
            intent.getStringExtra("com.mivorio.dev295341.app463461.extra.STATE");
        intent.getIntExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 0);
        // valueOf throws if STATE is missing or not a PlaybackState name.
        AudioService.PlaybackState state =
            AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          // Preparing shows the new title, the pause button, a steady time view, and a zeroed seek
          // bar and time.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // On stop a shown track title is cleared, but the no_track text stays.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          default:
        }
        // Every state change redraws the rows so they follow the player's state.
        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev295341.app463461.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // May not be on screen.
          int seekPosition =
              intent.getIntExtra("com.mivorio.dev295341.app463461.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        } else {
          int seekPosition =
              intent.getIntExtra("com.mivorio.dev295341.app463461.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormat.format(seekPosition));
        }
      } else if ("com.mivorio.dev295341.app463461.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
          action)) {
        // Empty text shows no_track. Non-empty text is blanked while the service is stopped and a
        // title other than no_track is shown, so a stopped player keeps a blank title.
        String statusText =
            intent.getStringExtra("com.mivorio.dev295341.app463461.extra.NOW_PLAYING_TEXT");
        if (statusText != null && statusText.length() != 0) {
          if (audioService != null
              && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && Radio94269.this.statusText != null
              && !Radio94269.this.statusText.equals(getString(R.string.no_track))) {
            statusText = "";
          }
        } else {
          statusText = getString(R.string.no_track);
        }
        setTrackTitle(statusText);
      } else if ("com.mivorio.dev295341.app463461.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.dev295341.app463461.broadcast.ERROR".equals(action)) {
        // The service's error message replaces the title.
        String statusText =
            intent.getStringExtra("com.mivorio.dev295341.app463461.extra.ERROR_MESSAGE");
        if (statusText != null) {
          setTrackTitle(statusText);
        }
      }

    }

  }

  /**
   * Receives broadcasts from the ringtone
   * service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev295341.app463461.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Shows a message in a reused toast.
   */
  private void showToast(String message) {
    // Empty or null messages are not shown; the toast is created on first use and its text
    // replaced afterwards.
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

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int primary, int secondary) {
    // A primary of -1 means no swatch color, and the control bar background is left as it is. The
    // secondary color becomes the accent, with -1 falling back to the theme as in onCreate.
    if (primary != -1) {
      toolbarColor = primary;

      // Set player control bar background color.
      LinearLayout playerControlBar = (LinearLayout) findViewById(R.id.music_controls);
      if (playerControlBar != null) {
        playerControlBar.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(secondary);

  }

  /**
   * Starts showing new track info: the lookup is over, and the fields are cleared.
   */
  static void resetTrackInfoState(Radio94269 radio) {
    radio.trackInfoTask = null;
    radio.trackInfoItem = null;
    // Empty strings make onPrepareDialog hide every section until new text is set.
    radio.trackInfoTitle = "";
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = "";
  }

  /**
   * New info is shown from its top; onPrepareDialog(2) puts the fields into the views.
   */
  static void updateTrackInfoViews(Radio94269 radio) {
    radio.trackInfoScrollY = 0;
  }

  /**
   * The progress dialog goes before the info dialog is shown.
   */
  static void prepareTrackInfoDialog(Radio94269 radio) {
    radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
  }

  /**
   * Ends the lookup, then on the main thread removes the progress dialog, fills the trackInfo
   * fields from the item and the stream data and shows the info dialog.
   */
  void showTrackInfo(final AudioItem audioItem, final AudioResource trackInfo) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // First line
          String separator = System.getProperty("line.separator");
          String title = "";
          // AudioResource.empty() is compared by identity and means no stream data was found.
          if (trackInfo != null && trackInfo != AudioResource.empty()) {
            String trackName = trackInfo.getSongTitle();
            if (trackName.length() > 0) {
              // Example: item title "T" and song "S" give "T", a blank line, then "S".
              title = audioItem.title + separator + separator + trackName;
            } else {
              title = audioItem.title;
            }

            // Lines 2 through 6
            String details =
                getString(trackInfo.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            // The first detail line came from status (0 offline, any other value online); listener
            // counts, peak, maximum and bitrate follow, one per line with the platform line
            // separator, and all go into trackInfoShoutcast.
            details += getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                trackInfo.uniqueListeners) + separator;
            details += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator;
            details += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator;
            details += getString(R.string.metadata_bitrate, trackInfo.bitrate);

            trackInfoTitle = title;
            trackInfoShoutcast = details;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;
          } else {
            title = audioItem.title;
            // Leave Shoutcast section blank.
            trackInfoTitle = title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = audioItem.description;
            trackInfoScrollY = 0;
          }

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          // Log an event
          Analytics.logEventDetail("Radio", "Show Track Info",
              isNewBadHtml(audioItem.url) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Supplies audio_main as the layout the superclass sets as content.
   */
  protected void setContentView() {
    super.setContentView(R.layout.audio_main);
  }

}
