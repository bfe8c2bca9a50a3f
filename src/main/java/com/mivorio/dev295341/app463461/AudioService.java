package com.mivorio.dev295341.app463461;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The player every radio screen binds to. The playlist managers hand it each playlist they load or
 * expand, so a running player that plays the same list takes the new version of it.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** The running instance; set and read on the main thread. */
    private static AudioService running;

    private Playlist playlist;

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
                if (running != null && playlist != null) {
                    running.receivePlaylist(playlist);
                }
            }
        });
    }

    /** A new version of the list being played replaces it, keeping the current track. */
    private void receivePlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist.isSamePlaylist(newPlaylist) && !playlist.matches(newPlaylist)) {
            newPlaylist.setCurrentIndex(newPlaylist.indexOfUrl(playlist.urlAt(playlist.getCurrentIndex())));
            newPlaylist.playbackState = playlist.playbackState;
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
