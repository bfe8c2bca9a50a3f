/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, whose
 * state, position, now-playing and error broadcasts update the play and pause buttons, the title
 * and the elapsed time. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Radio94296_PlaylistManager, which hands it
 * back through a static holder and a local broadcast to PlaylistManagerReceiver. onStart binds the
 * audio and cache services and registers three local receivers, and onStop releases them all, so
 * each service call is guarded by a null check on the bound reference. Once both the cache service
 * and the playlist exist, CacheSyncTask reconciles cache entries with the files on disk in the
 * background. A context menu on each row leads to a track-info lookup shown through managed
 * dialogs 2 and 3, to sharing, to cache actions, and to sound assignment behind write-settings and
 * storage permission prompts.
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

public class Radio94296 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackPlayListener, AudioListAdapter.OnTrackMenuListener {
    private static boolean ready = true;
    /**
     * Theme resource id used to look up the app name for share texts; -1 means not yet resolved,
     * and onCreate fills it from ThemeHelper only in that case.
     */
    int themeResId = -1;
    /**
     * A sound assignment waiting on a permission prompt or the write-settings screen: the menu
     * group number (1, 2 or 3) and the row index. Both return to -1 when the user declines or
     * cancels and after the assignment is sent or answered, so -1 in either means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private SourceType sourceType = SourceType.STREAM;
    /**
     * Last text passed to setTrackTitle. It is written to the saved state so a recreated activity
     * shows the same title at once, and the Stopped handling compares it with the no-track text to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Created on the first showToast call and then reused, so each mode-change message sets the
     * text of this one Toast instead of making a new one.
     */
    private Toast toast = null;
    /**
     * Obtained in onCreate before any receiver exists; onStart registers the receivers with it and
     * onStop unregisters them, so it must be set before either runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Color applied to the control icons and texts by applyToolbarTheme; the field keeps its
     * initial value until a theme color or a swatch color replaces it.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the fixed string it checks against.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of updateList
     * and the service connection runs with both a playlist and a service present clears it, so the
     * first track auto-plays at most once.
     */
    private boolean autoPlayFirst;
    private CacheSyncTask cacheSyncTask;
    private CacheController cacheController;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, or -1 when absent. It takes priority
     * over autoPlayFirst and is reset to -1 once used, even when the service state means no track
     * is started.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * serviceStarting is set as soon as bindService is called, serviceBound only when the
     * connection arrives. onStart binds only when both are false, which keeps a second bind from
     * being issued while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * The inflated content of dialog 2. onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll view, so both rely on onCreateDialog(2) having run first.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They survive recreation through the saved-state bundle,
     * so a dialog restored after rotation is filled from these values instead of a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null from the menu choice until showTrackInfo or
     * a failure clears it. It is parceled into the saved state so a restored progress dialog can
     * start the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    AutoPlayTaskRunner infoTask;
    /**
     * A stream URL compared by isNewBadHtml: a live stream whose URL equals this value skips the
     * metadata fetch and shows its info without server figures. It is kept in the saved state
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Gates for the sound and share entries in the row context menu; onContextItemSelected checks
     * the same flag again before acting, so a disabled entry does nothing even if chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True when the resource arrays describe a list that Radio94296_PlaylistManager must load or
     * expand. Then the list arrives asynchronously, the refresh item is shown, the list is saved
     * to its JSON file on stop, and ads are reset on restart.
     */
    private boolean playlistExpandable;
    /**
     * When true the share item is forced onto the toolbar with its own icon; when false it is
     * removed from the options menu.
     */
    private boolean shareInMenu = true;
    /**
     * Phase of the pause blink: the next blinker tick makes the elapsed time visible when true and
     * hides it when false.
     */
    private boolean blinkVisible = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the activity on the main thread, so the runnables the track-info code posts to
     * it run on the UI thread whichever thread posts them.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when needRefresh removed it;
     * startRefreshAction and stopRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable lists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * The list shown by the adapter. It may be replaced by the service's own instance when both
     * describe the same list, so index and state changes made by the service show here directly.
     */
    private Playlist currentPlaylist;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button and by cancel. It is
     * saved so the dialog content is restored, and while set the playlist load asks for a max age
     * of zero.
     */
    boolean showingTrackInfo;
    private boolean retaining;
    private int rotation = -1;
    /**
     * Control views found lazily by id; seekBar and trackTitle are nulled in onStop, so the next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;

    // Toggles the elapsed time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // timeCurrent is null until setTimeText has found the view, so ticks before then
            // change nothing.
            if (timeCurrent != null) {
                // Each tick applies the phase and then flips it, so two ticks make one full blink:
                // first hidden, then shown.
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Delegates to the shared static checker.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onStop() {
        super.onStop();
        // Only an expandable list has a JSON file to save, and no new save starts while the
        // manager reports one in progress.
        if (playlistExpandable) {
            if (!Radio94296_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        // A running sync reads this activity's playlist and services, so it is cancelled before
        // the services are unbound below; nulling it lets startCacheSync run a new one later.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Releases a bind still pending too, and resets both flags so onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The time updates stop here; the service connection made in onStart posts them again.
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressRunnable);
        }
        // The receivers are unregistered and nulled so onStart registers fresh ones; broadcasts
        // sent while stopped are not received, and the refreshPlaybackUi call at the end of
        // onStart brings the controls up to date.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling trackTitle makes the next refreshPlaybackUi fetch the now-playing text again,
        // since it sets the title only when this reference is null.
        trackTitle = null;
        seekBar = null;
        // The PLAYLIST_EXPANDED broadcast that would end the refresh animation can no longer
        // arrive, so the animation and its pending flag are cleared here.
        stopRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Any pending track-info lookup is cancelled and the references dropped so they do not
        // outlive the activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Keys written here are the ones onCreate reads back; renaming one on either side loses that
     * value on rotation. The scroll offset is read only while dialog 2 is showing; otherwise the
     * last stored offset is the one saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // When the managed progress dialog is rebuilt after recreation, onPrepareDialog(3) finds
        // this restored item and starts the lookup again.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int accent) {
        // A header color of -1 means the swatch has none, so the control bar keeps its background;
        // the accent is passed on, where -1 means resolve the tint from the toolbar theme.
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the content layout once the base class decides the delayed load may
        // run.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareInMenu the share item is pinned to the toolbar with its icon; otherwise it is
        // removed so it cannot be chosen.
        if (shareInMenu) {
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
        // The refresh item exists only for lists that can be refreshed. If an expansion started
        // before the menu was built, progressWhenReady is still set and the animation starts now
        // that the item is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items handled here set handled and return true; anything else, including the shuffle
        // items which leave handled false, falls through to the base class.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the scroll position, rebuilds the list through the manager with an
                // expand request, and logs the event.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio94296");
                Analytics.logEventDetail("Radio", "Refresh", null);
                handled = true;
                break;
            // Going to the current track only shows a toast saying there is none.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat items only act when a playlist exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle items pass a null message, so the mode changes without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // The share text prefers the service's now-playing text, adding the item's URL for
                // web links; it falls back to the playlist's current item when the service has no
                // track, and to the app name when both give nothing.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isWebLink()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.url;
                        }
                    }
                } else {
                    // Used only when the service is absent or has no track; a current index of -1
                    // means no row has been chosen, so nothing is described.
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        message = listeningToText(currentPlaylist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            // Stop is sent as an intent to the service class, using the action name the service
            // provides, rather than as a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Sets up the views, restores the saved fields, decides whether to auto-play, and obtains the
     * playlist: from the manager when expandable, or built in place from resource arrays. The
     * services are not bound here; onStart does that, so the playlist and the service can arrive
     * in either order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94296_activity_title);

        // The control bar is a ViewStub swapped for the radio layout; with NO_ID as inflated id,
        // the inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and cached; only play, pause and stop get this activity
        // as click listener here.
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

        // Fixed size tells the RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value set before onCreate would be kept.
        if (themeResId == -1) {
            themeResId = ThemeHelper.getThemeId(this);
        }

        // Restores the fields saved in onSaveInstanceState; the title is pushed to the view at
        // once so it shows before the service reconnects.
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
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Example: a first launch from the launcher has no saved state and no fromNotification
        // extra, so autoPlayFirst is true; a rotation or a tap on the notification makes it false.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the list is requested or built now. When it is
        // loading, for example after a rotation in the middle of a load, no second request is sent
        // and the PLAYLIST_LOADED broadcast delivers the list.
        if (!Radio94296_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio94296_track_types,
                R.array.Radio94296_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is 0 while track info is shown or pending, otherwise 1000 × 60 × 60
                // × 24 = 86,400,000 ms, one day; it travels as the MAX_AGE_MILLISECS extra with
                // the JSON file name.
                long maxAge = showingTrackInfo || trackInfoItem != null ? 0L : 1000L * 60L * 60L * 24L;
                Intent loadIntent = new Intent("com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.action.LOAD", null, this, Radio94296_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", "Radio94296_playlist.json");
                loadIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored shuffle mode, repeat OFF and the class name as id, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageFolder = "Radio94296/radio_playlist_463461_295341_94296";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio94296_track_files,
                        R.array.Radio94296_track_titles,
                        R.array.Radio94296_track_descriptions,
                        R.array.Radio94296_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                currentPlaylist = resourceBuilder.build();

                updateList();
            }
        } else {
            // Only a fresh start recomputes the expandable flag here; after recreation the saved
            // values stand. If the manager is still expanding, the refresh animation is resumed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio94296_track_types,
                    R.array.Radio94296_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio94296_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Volume keys control the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the tint from the toolbar theme's primary color.
        applyToolbarTheme(-1);
    }

    private void applyToolbarTheme(int tint) {
        // A tint of -1 is resolved from the primary color of the toolbar theme; if the theme
        // attribute resolves to 0, tintColor keeps its previous value. Any other tint is used as
        // given.
        if (tint == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }
        // The accent starts as the tint and is replaced by the theme's toolbar accent for that
        // tint when the theme resolves.
        accentColor = tintColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getToolbarAccentColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }
        // The same tint colors the play, pause and stop icons with SRC_IN, which keeps each icon's
        // shape and replaces its color, and the title and time texts; each view is looked up by id
        // and skipped when absent.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(tintColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(tintColor);
        }
        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if (stopButtonView != null) {
            stopButtonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are reset on restart only for expandable lists.
        if (playlistExpandable) {
            AdLoader.reset();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94296_activity_title);
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getSourceType(this);

        // The playback bind happens once per start cycle, and the START intent carries player type
        // 3. The cache service is bound on every start, and onStop unbinds it only when its
        // connection has arrived.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.mivorio.dev295341.app463461.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev295341.app463461.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when null, and onStop nulls it after unregistering, so
        // a start never registers a receiver twice.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev295341.app463461.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // onStop does not clear audioService, so on a restart the earlier reference is used here
        // before the new connection arrives; on a first start it is null and this does nothing.
        refreshPlaybackUi();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            // Play gives the service this activity's list and starts its current row, or row 0
            // when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio94296");
                }
                return;
            }
            // Pause and stop are sent to the service whatever list it holds.
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            }
            // Previous and next go to the service only when it holds this list; otherwise only the
            // list's own current index moves and the rows are redrawn, without starting playback.
            if (id == R.id.prev) {
                if (isCurrentPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String message;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Example: with SEQUENTIAL stored, the
            // new mode is SHUFFLE and the shuffle-on message is shown; any other stored mode
            // becomes SEQUENTIAL with the shuffle-off message.
            if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = null;
                if (shuffleMode == newMode) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(newMode, message);
                return;
            }
            if (id == R.id.indicator_repeat) {
                // The repeat cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, from the
                // stored mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The shared file for the PLAYLIST_MODE and REPEAT_MODE keys. savePosition and updateList use
     * getPreferences instead, a separate file per activity, for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev295341.app463461.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The mode stored under PLAYLIST_MODE; with none stored, this list's, then the service's,
        // then SEQUENTIAL.
        String name = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a name that is not a ShuffleMode constant;
        // setShuffleMode writes this key, always from name().
        Playlist.ShuffleMode shuffleMode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Unlike the shuffle mode, the repeat mode falls back straight to OFF without asking the
        // playlist or the service.
        String name = getPrefs().getString("REPEAT_MODE", null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is applied to this list and to the service's list, which may be the same
        // object, then stored so later lists and getShuffleMode pick it up; commit writes
        // synchronously.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // A null message, as passed by the options menu, changes the mode silently.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty list, is stored
            // as 0 so updateList scrolls to the top.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            // The playback state name and current index are stored alongside it in the same
            // per-activity file.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this activity's list. Example: the service
        // plays another list, so isPlaying is true but isCurrentPlaying is false, and the play
        // button stays visible.
        boolean showPause = isPlaying && isCurrentPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                // Hide play button
                playButton.setVisibility(View.GONE);
            } else {
                // Show play button
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                // Show pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Hide pause button
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94296_PlaylistManager.class);
        // The manager receives an empty list carrying this activity's folder, modes and id through
        // the static setter, and the extras name the resource arrays to fill it from; the setter
        // runs before startService so the list is in place when the request is sent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageFolder = "Radio94296/radio_playlist_463461_295341_94296";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio94296_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94296_track_files);
        expandIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94296_track_titles);
        expandIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94296_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94296_track_types);
        expandIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", "Radio94296_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the JSON file; the
        // PLAYLIST_EXPANDED handling issues no save of its own.
        expandIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
        // it.
        startRefreshAction();
    }

    private boolean isCurrentPlaying() {
        boolean result = false;
        // Checks only that the service holds this same list, not that it is playing; false when
        // either side is null.
        if (audioService != null && currentPlaylist != null) {
            result = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    private void requestWriteSettings(int ringtone, int index) {
        // The assignment is remembered so onActivityResult can retry it when the user returns from
        // the settings screen.
        pendingRingtoneType = ringtone;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app directly.
                            intent.setData(Uri.parse("package:com.mivorio.dev295341.app463461"));
                            // Request code 50 is handled in onActivityResult, which retries the
                            // pending assignment.
                            startActivityForResult(intent, 50);
                            break;
                        }
                        // Declining, or any other button, drops the pending assignment.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install, so this returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhone() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE, such
        // as a Wi-Fi-only tablet, returns false.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            // Dialog 2 shows the track info. Its view is kept in trackInfoView because
            // onPrepareDialog fills it on each show, and both OK and cancel mark it as no longer
            // showing.
            case 2:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

                break;
            // Dialog 3 is the indeterminate progress shown while a lookup runs; cancelling it
            // stops the lookup.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the managed dialog so the next showDialog(3)
                        // builds a new one; this happens only when a task was running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                // Fields are filled only while showingTrackInfo is set, from the values
                // showTrackInfo stored or the saved state restored.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {

                        // A null or empty title shows the no-title string instead.
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section shows its heading, divider and text only when its
                        // value is non-empty; otherwise all three are hidden. showTrackInfo sets
                        // artist, album and year to empty, so those sections stay hidden for its
                        // results.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll offset is applied by a post so it runs after the new
                                // text is laid out; it is restored only when there is a
                                // description.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // onPrepareDialog(3) runs each time the progress dialog is shown, so it is where
                // the lookup starts; with no item it posts an error toast and logs the failure.
                if (trackInfoItem != null) {

                    final AudioItem item = trackInfoItem;
                    // A live stream's metadata is fetched by URL unless the URL equals
                    // lastBadHtml, in which case the info is shown at once with an empty resource.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.url)) {
                            trackInfoItem = item;

                            // The task is kept in infoTask so cancelling the progress dialog or
                            // destroying the activity can stop it.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Radio94296StreamInfoCallback(this, item));
                            infoTask = fetchTask;
                            fetchTask.execute(item.url);
                        } else {
                            showTrackInfo(item, AudioResource.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // A packaged asset is opened as a file descriptor for AssetInfoTask; any
                        // other non-stream item is fetched by URL with RemoteInfoTask. Both report
                        // to a Radio94296MetadataCallback for the item.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(new Radio94296MetadataCallback(this, item));
                            infoTask = assetTask;
                            try {
                                String filename = item.url;
                                // Asset paths are relative to the playlist's audio folder when one
                                // is set, for example "audio" + "/" + "a.mp3". A list still loading
                                // has no folder yet.
                                String audioFolder = currentPlaylist != null ? currentPlaylist.audioFolder : null;

                                String assetPath;
                                // A null or empty folder leaves the path as the bare file name.
                                if (audioFolder == null || "".equals(audioFolder)) {
                                    assetPath = filename;
                                } else {
                                    assetPath = audioFolder + "/" + filename;
                                }

                                // openFd throws an IOException for an asset that does not exist or
                                // is stored compressed in the package; the catch below handles
                                // either.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the lookup state is cleared and
                                // Radio94296TrackInfoTask is posted to the handler for the item.
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio94296TrackInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Radio94296MetadataCallback(this, item));
                            infoTask = remoteTask;
                            remoteTask.execute(item.url);
                        }
                    }
                } else {
                    // The toast is posted through the handler rather than shown from inside
                    // onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Radio94296ToastTask(this));
                    }
                    Analytics.logEventDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * The lookup fields are cleared first, so a recreation from here on does not restart the
     * lookup; the dialog work is posted to the handler so it runs on the UI thread whichever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem item, final AudioResource result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before dialog 2 is shown.
                    removeDialog(3);
                    String shoutcast = "";
                    // AudioResource.empty() is compared by reference, so this branch relies on
                    // empty() returning one shared instance.
                    if (result == AudioResource.empty() || result == null) {
                        trackInfoTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song. Example: item "Station" and song "Tune" give "Station",
                        // two line separators, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The server figures are joined by line separators: online or offline from
                        // a non-zero status, current and unique listeners, peak, maximum and
                        // bitrate, each through its string resource.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl + getString(R.string.metadata_max_listeners, result.maxListeners) + nl + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Lookup results carry no artist, album or year, so these are emptied and
                    // their sections hide; the description comes from the item and the scroll
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog(2), because onPrepareDialog
                    // fills the fields only when it is true.
                    showingTrackInfo = true;

                    showDialog(2);
                    // The analytics label depends on whether the URL differs from lastBadHtml.
                    Analytics.logEventDetail("Radio", "Show Track Info", isNewBadHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // The track-info companions show the dialog through these three, in the steps showTrackInfo
    // takes inline: the finished lookup is forgotten, the new fields show from the top, and
    // onPrepareDialog(2) fills the dialog once showDialog(2) is called.
    static void resetTrackInfoState(Radio94296 radio) {
        radio.infoTask = null;
        radio.trackInfoItem = null;
    }

    static void updateTrackInfoViews(Radio94296 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Radio94296 radio) {
    }

    /**
     * True for any non-null URL other than lastBadHtml, false for null. Example: with lastBadHtml
     * null, every non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns "radio_event": "Radio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager reads the list from its static holder, so the holder is set before the SAVE
     * request starts; the file name matches the one used for loading.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.action.SAVE",
            null, this, Radio94296_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.FILENAME", "Radio94296_playlist.json");
        Radio94296_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Storing the position on every pause lets updateList scroll back to it when the list is
        // shown again.
        savePosition();
        retaining = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder and the instance comes from its serviceRef.
            // The UI is refreshed at once, and the blink resumes if the service is paused on this
            // list.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isCurrentPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service gets this list without auto-start. When the service already
                // holds the same list, its instance replaces ours and the adapter is rebound to
                // it, so rows follow the service's own index and state; a service holding a
                // different list is left alone.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (currentPlaylist.isSamePlaylist(serviceList)) {
                        currentPlaylist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // An explicit track from the launch intent takes priority over playing the first
                // track. Both flags are consumed here, so auto-play runs once. As in updateList,
                // a track starts only when the service is stopped, or paused on a different
                // playlist.
                boolean startsTrack = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (startsTrack) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (startsTrack) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private void playTrack(int position) {
        // The current index is set first, then the row's item is taken from the adapter; with no
        // adapter, no item at that row, or no connected service, no play request is sent.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(position);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing trackTitle lets refreshPlaybackUi set the new now-playing text.
                trackTitle = null;
                // If the connection is gone, the play intent is also used to bind again; otherwise
                // the UI is refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it plays and reschedules itself on the seek
            // bar when present, else on the time text. It stops rescheduling when playback stops,
            // and onStop removes it from timeCurrent.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none and shows as "0:00"; otherwise
                    // TimeFormat formats the value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private void refreshPlaybackUi() {
        // Does nothing unless the service holds this list. The title is set only when the view
        // reference is null, as after onStop or playTrack cleared it, so a newer title from a
        // broadcast is not overwritten.
        if (audioService != null && isCurrentPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        // One chain at a time: a chain already posted is replaced.
                        timeCurrent.removeCallbacks(progressRunnable);
                        timeCurrent.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is not found, so the saved state still holds
        // the latest title.
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The repeat mode goes to the service through its setter, to this list, and to the shared
        // preferences; a null or empty message changes it silently.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The cache sync needs the bound cache service and the list: it starts from whichever of the
     * two comes last, unless one is still running.
     */
    private void startCacheSync() {
        // onStop nulls the task after cancelling it, so the next start can run a new sync, and a
        // finished task is simply replaced.
        if (cacheBound && currentPlaylist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask(Radio94296.this);
            cacheSyncTask.execute();
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // The current cache file is set and the list's own cache file merged, in this order,
            // before startCacheSync is called.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio94296_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and controller are cleared; cacheService keeps its old reference.
            cacheBound = false;
            cacheController = null;
        }
    };

    // Hands the loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        // Callers assign the loaded list to currentPlaylist before calling, so matches below
        // compares the service's list with the loaded one.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validateState();
                // When the service's list already matches, only the playback state is copied. A
                // service on some other list is left untouched and does not receive this one.
                if (!serviceList.matches(currentPlaylist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's index is kept if its item is still the service's current item;
                    // otherwise the current item is looked up in the loaded list, first as an item
                    // and then by URL. Example: index -1 and a current item with URL U found at
                    // row 2 of the loaded list give index 2.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves its current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            // When the service had no list at all, the loaded list is handed over without index or
            // state copying.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts from the service while it holds some other list are ignored, so its state
            // never reaches these controls.
            if (!isCurrentPlaying()) {
                return;
            }
            dispatch: {
                if ("com.mivorio.dev295341.app463461.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev295341.app463461.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 0);
                    // valueOf throws for an absent extra or a name that is not a PlaybackState
                    // constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {

                        // Preparing shows the new title and the pause button at once, stops the
                        // blink with the time visible, and zeroes the seek bar and time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayButtons(true);
                            if (blinker != null && timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blink on the elapsed time.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped zeroes the seek bar, looking it up if needed, and the time,
                        // stops the blink, and blanks the title unless it already reads the
                        // no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && timeCurrent != null) {
                                blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // After any state change the rows are redrawn so each row can reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                // The seek position extra defaults to 0 when absent.
                if ("com.mivorio.dev295341.app463461.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev295341.app463461.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev295341.app463461.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                    return;
                }
                if ("com.mivorio.dev295341.app463461.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev295341.app463461.extra.NOW_PLAYING_TEXT");
                    // An empty or absent text shows the no-track string. A real text arriving
                    // while the service is stopped is blanked unless the title already reads
                    // no-track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                    // Leaving the labelled block ends the handler, as the returns above do.
                    break dispatch;
                }
                if ("com.mivorio.dev295341.app463461.broadcast.TRACK_CHANGED".equals(action)) {
                    break dispatch;
                }
                if ("com.mivorio.dev295341.app463461.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev295341.app463461.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev295341.app463461.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is worked out before currentPlaylist is replaced: it is true when the
                // service has no list or holds the list this activity showed until now.
                boolean playing = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSamePlaylist(currentPlaylist)) {
                        playing = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio94296_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    // The stored repeat and shuffle modes override those read from the file.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter shows the list, the cache sync then
                    // starts with the new list present, and the list is saved back through the
                    // manager.
                    syncServicePlaylist(currentPlaylist);
                    updateList();
                    startCacheSync();
                    savePlaylistFile();
                    // When playing is set the service is given the new instance and player type 3
                    // directly, then the controls and the pause blink are brought up to date.
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
                return;
            }
            // When no list could be loaded, it is expanded from the resource arrays instead.
            if ("com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled as PLAYLIST_LOADED, except that no save is started here and the controls are
            // not refreshed; it ends the refresh animation.
            if ("com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.isSamePlaylist(currentPlaylist)) {
                        playing = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio94296_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updateList();
                    startCacheSync();
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAction();
                return;
            }
            // The condition reduces to the ERROR action; a PLAYLIST_SAVED broadcast leaves this
            // handler without doing anything.
            if (!"com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev295341.app463461.Radio94296.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev295341.app463461.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING acts, by
                    // stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private void updateList() {
        // The adapter is created the first time with this activity as context, play listener and
        // menu listener; later calls only swap in the current list.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio94296));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Scrolls back to the row saved by savePosition, or 0 when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Auto-play needs both the list and the service, so whichever of this method and
        // onServiceConnected finds both does it, and the other then finds the flags cleared.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a wanted auto-play nothing is done and the flags stay as they are.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Runs the cache reconciliation off the UI thread. It reads the activity's playlist and
     * service references directly, so onStop cancels it before unbinding.
     */
    final class CacheSyncTask extends AsyncTask<String, String, Boolean> {

        Radio94296 activity;

        public CacheSyncTask(Radio94296 owner) {
            super();
            activity = owner;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean changed = false;

            // Needs the playlist and the cache service; with the audio service present it also
            // updates playing states, without it only file states are checked. Each loop stops
            // early when the task is cancelled.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean autoCache = NetworkUtils.isCachingAllowed();
                boolean autoDownload = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty(),
                    // so no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;

                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // An entry marked cached stays so only when auto-caching is allowed,
                            // its file path is set and the file exists; otherwise it is marked as
                            // not in cache. Example: a cached entry whose file was deleted becomes
                            // uncached and sets changed.
                            if (cacheItem.cached) {
                                boolean exists = false;
                                if (autoCache && activity.cacheService != null) {
                                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(url));
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                }
                                if (!exists) {
                                    activity.cacheService.setInCache(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry whose file exists becomes cached; otherwise
                                // its state goes back to NONE. changed is set either way.
                                boolean takeAction = false;
                                boolean exists = false;
                                if (autoCache && activity.cacheService != null) {
                                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(url));
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                }
                                if (exists) {
                                    takeAction = true;
                                    activity.cacheService.setInCache(url, true);
                                }
                                if (!takeAction) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED entry is queued for download when auto-download is on and
                            // the item is downloadable and not a live stream; otherwise a PLAYING
                            // or STREAMING state left on a row that is not the current one becomes
                            // STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.url);
                                }
                            } else {
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused; in any other state the row is left as
                        // is and the loop moves on.
                        if (samePlaylist && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                            }
                            activity.cacheService.setState(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playing states are left
                    // untouched.
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.cacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean exists = false;
                                if (autoCache && activity.cacheService != null) {
                                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(url));
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                }
                                if (!exists) {
                                    activity.cacheService.setInCache(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean takeAction = false;
                                boolean exists = false;
                                if (autoCache && activity.cacheService != null) {
                                    if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        File file = new File(activity.cacheService.getFilePath(url));
                                        if (file.exists()) {
                                            exists = true;
                                        }
                                    }
                                }
                                if (exists) {
                                    takeAction = true;
                                    activity.cacheService.setInCache(url, true);
                                }
                                if (!takeAction) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // onPostExecute runs on the UI thread; the rows are redrawn only when something
            // changed and the task was not cancelled.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private String listeningToText(AudioItem item) {
        // Builds the text for sharing one item, wrapped in the listening_to string. A title is
        // followed by the non-empty artist, album and year in parentheses, separated by commas;
        // without a title the URL is used, or nothing.
        String result = "";

        if (item == null) {
            result = "";
        } else {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String url = item.url;
                if (url == null || url.length() == 0) {
                    result = "";
                } else {
                    result = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String text;
                // Example: title "T", artist "A", album "B" and no year give "T (A, B)"; title "T"
                // with only album "B" gives "T (B)"; a title alone stays "T".
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Web links get their URL appended after a space.
                if (item.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
                result = text;
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Row taps arrive here from the adapter; a negative position is ignored.
     */
    @Override
	public void onTrackPlay(int position) {
        // Start the service with the selected track
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio94296");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 50:
                // The result code is not read; the grant is checked again with canWriteSettings.
                // When granted, setAudioAs clears the pending values after acting; when not, they
                // are cleared here.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setAudioAs(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The single Toast is created on first use with an empty text and afterwards only has
            // its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startRefreshAction() {
        // If the menu item exists the animation starts now and nothing stays pending; otherwise
        // progressWhenReady is set so onCreateOptionsMenu starts it. Example: an expansion started
        // in onCreate, before the menu exists, leaves the flag true.
        boolean progress = true;
        if (refreshItem != null) {
            progress = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        progressWhenReady = progress;
    }

    private void stopRefreshAction() {
        // Collapses the action view if the item exists and clears the pending flag in every case.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
	public void onCreateTrackMenu(
			ContextMenu menu,
			int position) {

        // Each added item carries the row position as its item id for onContextItemSelected.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            // The track info entry, group 6, appears only when the row has an item. The ringtone
            // entry, group 1, also needs a phone; groups 2, 3 and 4 are notification sound, alarm
            // sound and share.
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	@Override
    public boolean onContextItemSelected(final MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        // Starts true, so a group that acts without setting it still reports the item as handled.
        boolean result = true;
        switch (itemId) {

            // An item id of -1 goes to the base class.
            case -1:
                result = super.onContextItemSelected(item);
                break;
            default:
                // The group id selects the action and the item id gives the row. The default label
                // comes before cases 11 to 19, but in Java the order of labels does not matter: it
                // only takes groups that match no case.
                switch (groupId) {

                    // Groups 1 to 3 assign the row as the sound of that group number. With
                    // write-settings access it goes straight to setAudioAs; without it the user is
                    // asked first, and onActivityResult retries.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setAudioAs(1, itemId);
                            } else {
                                requestWriteSettings(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setAudioAs(2, itemId);
                            } else {
                                requestWriteSettings(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setAudioAs(3, itemId);
                            } else {
                                requestWriteSettings(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            // Share builds a plain-text send intent from listeningToText, with the
                            // app name as fallback text; toasts report when there is no list or no
                            // item at that row.
                            Intent shareIntent = null;
                            if (currentPlaylist != null) {
                                AudioItem currentItem = currentPlaylist.getItem(itemId);
                                if (currentItem != null) {
                                    String message = listeningToText(currentItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, ThemeHelper.getAppName(this, themeResId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                result = true;
                            }
                        }
                        break;
                    case 6:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                // The item must be stored before showDialog(3), because
                                // onPrepareDialog(3) starts the lookup from trackInfoItem.
                                trackInfoItem = audioItem;
                                // Show progress dialog while getting the info
                                showDialog(3);
                                return true;
                            }
                        }
                        break;
                    default:
                        result = super.onContextItemSelected(item);
                        break;
                    case 11:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Download and play: a play request for the row is wrapped in a
                                // PendingIntent and handed over with the download, along with a
                                // second PendingIntent that reloads the playlist file. Each gets
                                // its own request code from NotificationIds, since PendingIntents
                                // with equal intents and request codes are shared and extras alone
                                // do not tell them apart.
                                int notificationId = NotificationIds.nextId();
                                Playlist playlist = currentPlaylist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev295341.app463461.audio.action.PLAY",
                                    null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev295341.app463461.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio94296_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev295341.app463461.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio94296_PlaylistManager.createLoadIntent(this, "Radio94296_playlist.json");
                                playIntent.putExtra("com.mivorio.dev295341.app463461.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                                PendingIntent intent = PendingIntent.getService(this, notificationId, playIntent, 0);
                                if (intent != null) {
                                    // With the cache service bound the download starts through it;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY true carries the
                                    // same PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.url, false, true, intent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev295341.app463461.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", audioItem.url);
                                        cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.AUTOPLAY_INTENT", intent);
                                        startService(cacheIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    // If no PendingIntent could be made, a toast is shown and the
                                    // play event is not logged.
                                    return true;
                                }
                            } else {
                                return result;
                            }
                        } else {
                            return result;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio94296");
                        break;
                    // Group 12 only queues the download, through the bound service or a DOWNLOAD
                    // intent with AUTOPLAY false; live streams and non-downloadable items are
                    // skipped.
                    case 12:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.url);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev295341.app463461.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    // Group 13 cancels a download, and only through a bound cache service.
                    case 13:
                        if (currentPlaylist != null && cacheService != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row and log a play event.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio94296");
                        break;
                    // Pause and stop act only when the service holds this list and the row is its
                    // current track; otherwise nothing happens.
                    case 16:
                        if (audioService != null && currentPlaylist != null) {
                            boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                            boolean canPause = samePlaylist && currentPlaylist.isCurrentIndex(itemId);
                            if (canPause) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && currentPlaylist != null) {
                            boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                            boolean canStop = samePlaylist && currentPlaylist.isCurrentIndex(itemId);
                            if (canStop) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    case 18:
                        // Reset progress: for the current track of this list the service's
                        // progress is reset too, and the cache entry's progress is set to 0 when
                        // the cache service is bound; rows are redrawn when anything was updated.
                        boolean updated = false;
                        if (audioService != null && currentPlaylist != null) {
                            boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                            boolean canClear = samePlaylist && currentPlaylist.isCurrentIndex(itemId);
                            if (canClear) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetProgress();
                                if (cacheService != null) {
                                    cacheService.setProgress(currentPlaylist.urlAt(itemId), 0);
                                }
                                updated = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(currentPlaylist.urlAt(itemId), 0);
                                    updated = true;
                                }
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    result = true;
                                }
                            }
                        }
                        break;
                    // Deletes the cached file through the bound service, or by a DELETE intent
                    // when it is not bound.
                    case 19:
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.url);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev295341.app463461.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", audioItem.url);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                }
        }
        return result;
    }

    @SuppressWarnings({"MissingPermission", "ConstantConditions"})
    private void setAudioAs(final int ringtoneType, int index) {
        // The pending values are set first so the permission dialog and onRequestPermissionsResult
        // can use them.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        // Without storage permission the request code is the group number, 1 to 3, which
        // onRequestPermissionsResult maps back to a type; the assignment itself waits for that
        // answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio94296.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
            return;
        }

        // Group numbers map to the types startRingtoneService takes: 1 to 1, 2 to 2, and 3 to 4,
        // which getTypeLabel names the alarm sound.
        switch (ringtoneType) {
            case 1:
                startRingtoneService(index, 1);
                break;
            case 2:
                startRingtoneService(index, 2);
                break;
            case 3:
                startRingtoneService(index, 4);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // cancelling fires the separate cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            ;
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group number, mapped as in setAudioAs: 1 to 1, 2 to 2, 3 to
        // 4. The row comes from pendingTrackIndex.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
        // The pending assignment is cleared after every answer, granted or not, and also for codes
        // passed to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private String getTypeLabel(int ringtoneType) {
        // Maps types 1, 2 and 4 to the ringtone, notification and alarm labels; any other value
        // throws IllegalArgumentException.
        int labelId = 0;
        switch (ringtoneType) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    @SuppressWarnings({"MissingPermission", "ConstantConditions"})
    private void startRingtoneService(int index, int ringtoneType) {
        // External storage must be mounted; the toast then names the sound type, so ringtoneType
        // must be 1, 2 or 4 here as well.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(index)) {
                item = currentPlaylist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Can't use a stream
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Ringtones need a phone, while notification and alarm sounds do not.
                if (!isPhone() && ringtoneType == 1) {
                    // Ringtone is only on phones
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service gets the item, the list's audio folder and the type; its
                // RINGTONE_SET and ERROR broadcasts go to the SetRingtoneReceiver registered in
                // onStart.
                final Intent intent = new Intent(Radio94296.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev295341.app463461.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev295341.app463461.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
                intent.putExtra("com.mivorio.dev295341.app463461.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
}
