package com.mivorio.dev295341.app463461;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player every radio screen binds to and starts. It plays the tracks of a playlist on a
 * MediaPlayer (live streams and remote files from their URL, downloaded tracks from their file in the
 * audio cache, where they keep their place, tracks that ship with the app from the assets) and tells
 * the screens what it does through local broadcasts. The playlist managers hand it each playlist
 * they load or expand, so a running player that plays the same list takes the new version of it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.mivorio.dev295341.app463461.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String NOTIFICATION_CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance; set and read on the main thread. */
    private static AudioService running;

    public int playerType;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** Whether the playlist a manager loads for a PLAY of another list starts playing. */
    private boolean autoStart;
    /**
     * Set by loadAndPlay. endPendingLoad clears only the id and the receiver; the index and title
     * stay.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver loadFailureReceiver;
    private AudioCacheService audioCacheService;
    /** Whether the track on plays from its downloaded file. */
    private boolean fromCache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This stays null until the connection is up. Tracks started before that play from
            // their url and keep no place.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /**
     * Sends POSITION_CHANGED about every second. It stops rescheduling itself once the state
     * leaves Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** The managers call from their background thread: the playlist reaches the player on the main thread. */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no running player, the playlist is dropped.
                if (running != null && playlist != null) {
                    running.receivePlaylist(playlist);
                }
            }
        });
    }

    /** A list a PLAY waits for starts playing; a new version of the list being played replaces it. */
    private void receivePlaylist(Playlist newPlaylist) {
        // Matched by id only. The list plays from pendingIndex, and endPendingLoad clears the id,
        // so later lists fall to the next branch.
        if (autoStart && newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            endPendingLoad();
            playlist = newPlaylist;
            play(pendingIndex);
        } else if (playlist != null && playlist.isSamePlaylist(newPlaylist) && !playlist.matches(newPlaylist)) {
            // The track on keeps its place by url. For example, if it was at index 2 and sits at 4
            // in the new list, the new list's current index becomes 4.
            newPlaylist.setCurrentIndex(newPlaylist.indexOfUrl(playlist.urlAt(playlist.getCurrentIndex())));
            newPlaylist.playbackState = state;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set before the cache bind, so playlists handed over from now on reach this instance.
        running = this;
        bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        endPendingLoad();
        unbindService(cacheConnection);
        // Only cleared if no newer instance has taken its place.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that refers to this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // When the intent has no player type, the previous one is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // A PLAY with another list's id loads that list first. With no id, or the id of
                // the list held, it plays from the held list at once.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    loadAndPlay(intent, playlistId);
                } else {
                    // -1 when there is no index; play then takes the current track or the first.
                    play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.size() > 0) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                startTrack(playlist.getCurrentIndex());
            }
        }
        // The service is not restarted with a null intent after its process is killed.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for a list the player does not hold (sent when a download ends while its screen is gone):
     * the list's manager loads it, and it plays when it arrives. If it cannot be loaded, ERROR names
     * the track.
     */
    private void loadAndPlay(Intent intent, String playlistId) {
        // Any earlier wait is ended first, so at most one failure receiver is registered.
        endPendingLoad();
        autoStart = true;
        pendingPlaylistId = playlistId;
        pendingIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // For example, prefix p. listens for p.broadcast.PLAYLIST_NOT_LOADED and
        // p.broadcast.ERROR. With no prefix, failures go unheard and the wait lasts until the list
        // arrives or another load starts.
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent failure) {
                    String title = pendingTitle;
                    endPendingLoad();
                    broadcastError(getString(R.string.error_playing_track, title));
                }
            };
            broadcastManager.registerReceiver(loadFailureReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (loadIntent != null) {
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            endPendingLoad();
            broadcastError(getString(R.string.error_playing_track, pendingTitle));
        }
    }

    private void endPendingLoad() {
        pendingPlaylistId = null;
        if (loadFailureReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
    }

    /** Plays the track at the index (out of the list: the current one, or the first); the track already on goes on, a paused one resumes. */
    private void play(int index) {
        // Nothing plays with no list or an empty one.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3, and with a current index
            // below 0 plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The same track (by url) is not restarted while not stopped. A preparing track is left to
        // start in onPrepared.
        if (state != PlaybackState.Stopped && playlist.getItem(index).isSameAs(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                startPlaying();
            }
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // The old track's place is saved first, while currentItem, fromCache and the player still
        // describe it.
        savePosition(getPosition());
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText();
        // The cache is checked only for non-assets and only once the cache service is bound.
        // Otherwise path stays empty and the track plays from its url.
        String path = !currentItem.isAsset() && audioCacheService != null && audioCacheService.isInCache(currentItem.url)
                ? audioCacheService.getFilePath(currentItem.url) : "";
        // An entry marked cached whose file is gone plays from the url and keeps no place.
        fromCache = path.length() > 0 && new File(path).exists();
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.audioFolder;
                // For example, folder music and url a.mp3 open music/a.mp3; with no folder, a.mp3
                // is opened.
                AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.length() == 0
                        ? currentItem.url : folder + "/" + currentItem.url);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                player.setDataSource(fromCache ? path : currentItem.url);
            }
            // onPrepared starts playback once ready. A failure arrives in onError.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
        }
    }

    /**
     * Runs in the foreground only while playing, with the track's notification.
     */
    private void startPlaying() {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
        // Removed before posting so that only one update loop runs.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            savePosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
            stopForeground(true);
        }
    }

    /**
     * The place is saved before release, while the player can still report it. The service then
     * stops itself and is not restarted.
     */
    private void stopPlayback() {
        savePosition(getPosition());
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopForeground(true);
        stopSelf();
    }

    /** The track cannot be played: the player stops and says why. */
    private void fail() {
        // The message is built before stopPlayback clears currentItem, so it still names the
        // track.
        String message = getString(R.string.error_playing_track, getNowPlayingText());
        stopPlayback();
        broadcastError(message);
    }

    /** A track played from the cache keeps its place (ms) in its cache entry, for the next time it plays. */
    private void savePosition(int position) {
        // -1 (no track playing or paused) is never saved.
        if (fromCache && position >= 0 && audioCacheService != null) {
            audioCacheService.setProgress(currentItem.url, position);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (fromCache && audioCacheService != null) {
            // A cached track resumes at its saved place.
            player.seekTo(audioCacheService.getItem(currentItem.url).progress);
        }
        startPlaying();
    }

    /** What follows a track that ends: itself with ONE_TRACK, nothing after the last with OFF, else the next. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // a track played to its end starts from its beginning the next time
        savePosition(0);
        // Cleared after the 0 is saved, so the savePosition in startTrack cannot overwrite it with
        // the end position.
        fromCache = false;
        int index = playlist.getCurrentIndex();
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(index);
        } else if (repeatMode == Playlist.RepeatMode.OFF && playlist.shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                && index == playlist.size() - 1) {
            stopPlayback();
        } else {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            startTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called after it.
        return true;
    }

    /** Ongoing while playing; it reopens the screen that owns the playlist (its id is that screen's class name). */
    private Notification buildNotification() {
        // The screen gets the current index as AutoPlayTrack.
        Intent open = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .putExtra("AutoPlayTrack", playlist.getCurrentIndex());
        Notification.Builder builder;
        // Notification channels exist only from Android O; earlier builders take none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The state is also kept on the playlist, so a newer version of the list handed over
            // later can carry it.
            playlist.playbackState = state;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track on the player, null when it is stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in the track in ms, -1 when no track is playing or paused. */
    public int getPosition() {
        // player is read only when playing or paused, when it is always set.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is on (preparing, playing or paused) and comes from the web rather than from the app or the cache. */
    public boolean isStreaming() {
        // False for a downloaded track played from its file.
        return hasTrack() && currentItem.isWebLink() && !fromCache;
    }

    /** A track is on: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The title of the track on, its url when it has none, or the no_track text when nothing plays. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /** The track on stops; the screen then clears its place in the cache, so that it starts from its beginning when played again. */
    public void resetProgress() {
        stopPlayback();
    }

    /**
     * The action strings screens put on the intents they send to this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
