/*
 * Drives the Radio94269 screen end to end under Robolectric. AppHost binds the audio service and
 * the cache service, opens the screen, runs the work it starts, and clicks its buttons, rows,
 * menus and context entries. A local HTTP server from AppHost.startStation serves the station's
 * playlists, status page and tone file. The media player shadow records every data source it
 * receives and gives each a 10 s length, so tests can tell a stream from a cached file and can
 * play a track to its end by moving the clock. Most steps are a host call followed by host.run(),
 * then checks on the player, the screen's views or the latest dialog.
 */
package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import com.mivorio.dev295341.app463461.CacheItem.CacheState;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import station.StandInStation;

/** Radio94269 as a user drives it, with the player, the cache and the stand-in station behind it. */
@RunWith(RobolectricTestRunner.class)
public class Radio94269Test {
    private static final String P = "com.mivorio.dev295341.app463461.";
    /**
     * Base address of the local server. TONE is the downloadable track's url and the key the cache
     * keeps it under.
     */
    private static final String BASE = "http://127.0.0.1:" + StandInStation.DEFAULT_PORT;
    private static final String TONE = BASE + "/files/tone.wav";
    private static final int TRACK_MS = 10000;
    // rows of the expanded list: 0 the live stream, 2 its web twin, 5 the tone to download, 6 the shipped tone
    private static final int STREAM = 0;
    private static final int WEB_STREAM = 2;
    private static final int DOWNLOAD = 5;
    private static final int ASSET = 6;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Owns the bound player and cache, the opened screen's controller, and the rows, menus and
     * background work used below.
     */
    private final AppHost host = new AppHost();
    /** What the player was given to play, in order. */
    private final List<DataSource> sources = new ArrayList<>();
    private StandInStation station;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Radio94269> controller;
    private Radio94269 screen;

    @Before
    public void setUp() throws Exception {
        station = AppHost.startStation();
        // Records every source handed to the player before reporting its length, so tests can see
        // whether a url or a file path was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
        });
        Radio94269_PlaylistManager.setLoadedPlaylist(null);
        // Resets both cache map names to null before the services are bound.
        for (String name : new String[] {"audio_cache.dat", "Radio94269_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        // Binds the services before any screen opens, so the player and cache stay the same for
        // the whole test.
        host.bindServices();
        player = host.player;
        cache = host.cache;
    }

    @After
    public void tearDown() {
        station.stop();
        // Undoes the file descriptor transform and metadata set through DataSource, such as those
        // from addAssetTags.
        DataSource.reset();
    }

    /** Opens the screen with the intent its navigation entry sends. */
    private void open() {
        controller = host.open(Radio94269.class);
        screen = controller.get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What the player plays and the screen shows: "index state | title | the button shown". */
    private String playing() {
        // For example "6 Playing | Tone | pause". The index and state come from the player, and
        // the title and button come from the screen, so one string checks that both agree.
        return player.getPlaylist().getCurrentIndex() + " " + player.getPlaybackState() + " | "
                + text(R.id.track_title) + " | " + (shown(R.id.pause) ? "pause" : "play");
    }

    private String infoText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Fields that are not visible read "(hidden)", so a test can check that a tag is not
        // shown.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "(hidden)";
    }

    /**
     * Closes the info dialog with OK. Android prepares a managed dialog at each showDialog, Robolectric
     * only when it creates one: it is dropped, so that Robolectric creates and prepares it again.
     */
    private void closeInfo() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(Radio94269.DIALOG_TRACK_INFO);
    }

    private void addAssetTags() {
        // Asset tracks are opened by file descriptor. The transform names every such source
        // "asset", so the tags below apply to the shipped tone.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void openingShowsOneRowPerTrackOfTheExpandedStationList() throws Exception {
        open();
        // Opening the screen with no saved list expands the five resource tracks into seven.
        Playlist expanded = Radio94269_PlaylistManager.getLoadedPlaylist();
        assertEquals(7, expanded.size());
        assertEquals(expanded.size(), host.rows().getChildCount());
        for (int i = 0; i < expanded.size(); i++) {
            assertEquals(expanded.getItem(i).title, ((TextView) host.rows().getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        assertEquals("Live radio", screen.getTitle().toString());
    }

    @Test
    public void aTappedRowPlaysAndPausePlayNextPreviousAndStopWork() throws Exception {
        open();
        // Row 6 is the tone shipped in the assets. run() finishes the work the tap started.
        host.rows().getChildAt(ASSET).performClick();
        host.run();
        assertEquals("6 Playing | Tone | pause", playing());
        host.click(R.id.pause);
        assertEquals("6 Paused | Tone | play", playing());
        host.click(R.id.play);
        assertEquals("6 Playing | Tone | pause", playing());
        // NEXT from the last row wraps to row 0, the live stream, and PREV wraps back to row 6.
        host.click(R.id.next);
        assertEquals("0 Playing | Stand-in station | pause", playing());
        host.click(R.id.prev);
        assertEquals("6 Playing | Tone | pause", playing());
        host.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        // After stop, the play button is shown again.
        assertTrue(shown(R.id.play));
    }

    @Test
    public void repeatAndShuffleFromTheIndicatorsAndTheMenuReachThePlayer() throws Exception {
        open();
        host.rows().getChildAt(ASSET).performClick();
        host.run();
        // The first tap of the repeat indicator turns on repeating the current song, so at the end
        // of the 10 s tone the same track plays again.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        // the last track begins again instead of ending the list
        assertEquals("6 Playing | Tone | pause", playing());
        // With repeat off, the last track ends playback, and the choice is stored in the
        // AudioActivity preferences as OFF.
        host.menu(R.id.repeat_mode_off);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        assertEquals("OFF", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));

        // The shuffle indicator turns shuffle on in the player's list. The menu turns it off
        // again, stored as SEQUENTIAL.
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        host.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
        assertEquals("SEQUENTIAL", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));

        // the indicators go on from the modes chosen last, and the list loaded when the screen opens again takes them
        host.click(R.id.indicator_shuffle);
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_repeat);
        // From OFF, the first tap repeats the current song and the second tap repeats all songs.
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        host.menu(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsTheListeningToTextOfThePlayingStreamOrOfTheRow() throws Exception {
        open();
        // opening started the first track
        host.menu(R.id.share);
        // The share menu sends an ACTION_SEND whose text names the playing stream's title and its
        // url.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Stand-in station " + BASE + "/stream", share.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from a row's context menu gives the asset row's title alone, with no url.
        host.choose(ASSET, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStationStatusOfAStreamAndTheTagsOfAnAssetTrack() throws Exception {
        addAssetTags();
        open();
        // Track info for row 0 reads the station's status in the background. run() completes it
        // before the dialog is read.
        host.choose(STREAM, R.string.audio_context_menu_track_info);
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Stand-in station\n\ntone", infoText(R.id.title_text));
        // The status lines are built from the server's status page, ending with the bitrate.
        assertEquals("Station online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 64 kbps",
                infoText(R.id.shoutcast_text));

        // a stream whose 7.html is no status line shows its title alone, and is not asked again
        closeInfo();
        host.choose(WEB_STREAM, R.string.audio_context_menu_track_info);
        host.run();
        assertEquals("Stand-in station (web)", infoText(R.id.title_text));
        assertEquals("(hidden)", infoText(R.id.shoutcast_text));
        closeInfo();
        host.choose(WEB_STREAM, R.string.audio_context_menu_track_info);
        // The earlier status reply for the web stream is remembered, so asking again queues no
        // background work.
        assertTrue(host.backgroundWork.isEmpty());
        host.run();
        assertEquals("Stand-in station (web)", infoText(R.id.title_text));

        closeInfo();
        host.choose(ASSET, R.string.audio_context_menu_track_info);
        host.run();
        // The tags set in addAssetTags fill the artist and year fields. Album has no tag and the
        // station status does not apply, so both stay hidden, while the description comes from the
        // resources.
        assertEquals("Tone", infoText(R.id.title_text));
        assertEquals("The Band", infoText(R.id.artist_text));
        assertEquals("(hidden)", infoText(R.id.album_text));
        assertEquals("1999", infoText(R.id.year_text));
        assertEquals("(hidden)", infoText(R.id.shoutcast_text));
        assertEquals("A tone that ships with the app", infoText(R.id.description_text));
    }

    @Test
    public void refreshExpandsTheListAgainWithItsSpinnerAndTheListFollows() throws Exception {
        // a list saved earlier, still fresh, from before the station's playlists were read
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Radio94269_track_files,
                R.array.Radio94269_track_titles, R.array.Radio94269_track_descriptions, R.array.Radio94269_track_types);
        // Saved under the screen's class name as id, to the file the manager loads when the screen
        // opens.
        builder.id = Radio94269.class.getName();
        new Playlist.PlaylistLoader(builder.build()).save(app, "Radio94269_playlist.json");
        open();
        // A fresh saved list is used as it is, so the screen shows its five unexpanded rows.
        assertEquals(5, host.rows().getChildCount());

        Menu menu = shadowOf(screen).getOptionsMenu();
        // Refresh keeps the item's action view expanded (the spinner) until the expansion finishes
        // in run().
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        // Afterwards, both the rows and the player follow the expanded seven-track list.
        assertEquals(7, host.rows().getChildCount());
        assertEquals("Stand-in station (web)", ((TextView) host.rows().getChildAt(WEB_STREAM).findViewById(R.id.row_title)).getText());
        assertEquals(Radio94269_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());
    }

    @Test
    public void aDownloadableTrackIsDownloadedAndPlayedDeletedAndADownloadCancelled() throws Exception {
        open();
        // Download-and-play stores the tone in the cache, then plays row 5.
        host.choose(DOWNLOAD, R.string.audio_context_menu_download_and_play);
        host.run();
        assertTrue(cache.isInCache(TONE));
        File file = new File(cache.getFilePath(TONE));
        // The cached file has the same length as the tone the server serves.
        assertEquals(new File("stubs/station/files/tone.wav").length(), file.length());
        assertEquals("5 Playing | Tone (download) | pause", playing());

        // Deleting the download removes both the file and the cache entry.
        host.choose(DOWNLOAD, R.string.audio_context_menu_delete_download);
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.isInCache(TONE));

        // a station that answers nothing keeps the next download running until it is cancelled
        station.stop();
        station = null;
        try (ServerSocket silent = new ServerSocket()) {
            // Reuse lets the port be bound right after the server has released it.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", StandInStation.DEFAULT_PORT));
            host.choose(DOWNLOAD, R.string.audio_context_menu_download);
            // The context menu starts the download as a service intent. FileDownloader handles it
            // on its own thread so the test can cancel it while it waits on the silent socket.
            Intent fetch = shadowOf(app).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create().get();
            Thread worker = new Thread(() -> downloader.onHandleIntent(fetch));
            worker.start();
            // Waits up to about 2 s (200 steps of 10 ms), draining the looper each time, until the
            // cache marks the track DOWNLOADING.
            for (int i = 0; i < 200 && cache.getItem(TONE).state != CacheState.DOWNLOADING; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            host.choose(DOWNLOAD, R.string.audio_context_menu_cancel_download);
            // The cancel intent started by the context menu is handed to the running downloader
            // through onStartCommand.
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheState.CANCELLED, cache.getItem(TONE).state);
            // The socket is closed before the join, so the worker is no longer left waiting on it.
            silent.close();
            worker.join();
        }
        // Restarted so that tearDown has a server to stop.
        station = AppHost.startStation();
    }

    @Test
    public void openedAgainOnWifiTheCacheKeepsADownloadedFileAndForgetsOneThatIsGone() throws Exception {
        open();
        AppHost.onWifi();
        host.choose(DOWNLOAD, R.string.audio_context_menu_download);
        host.run();
        File file = new File(cache.getFilePath(TONE));
        assertTrue(file.exists());
        // left with Back and opened again: once the cache is bound and the list loaded, its sync looks at each track's file
        controller.pause().stop().destroy();
        open();
        assertTrue(cache.isInCache(TONE));
        controller.pause().stop().destroy();
        // The file is deleted without telling the cache, so the sync on the next opening drops the
        // entry.
        file.delete();
        open();
        assertFalse(cache.isInCache(TONE));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndTheCacheSyncMarksItPlaying() throws Exception {
        open();
        AppHost.onWifi();
        host.rows().getChildAt(DOWNLOAD).performClick();
        host.run();
        // not downloaded yet, it streams from the station
        assertEquals(DataSource.toDataSource(TONE), sources.get(sources.size() - 1));
        assertTrue(player.isStreaming());
        host.choose(DOWNLOAD, R.string.audio_context_menu_download);
        host.run();
        host.rows().getChildAt(ASSET).performClick();
        host.run();
        // The asset is played in between, so this tap starts row 5 anew, now from the cached file.
        host.rows().getChildAt(DOWNLOAD).performClick();
        host.run();
        // The last source is the cached file path rather than the url, and the player no longer
        // streams.
        assertEquals(DataSource.toDataSource(cache.getFilePath(TONE)), sources.get(sources.size() - 1));
        assertFalse(player.isStreaming());
        controller.pause().stop().destroy();
        open();
        // After reopening, the sync finds row 5 still loaded in the player and marks its cache
        // entry PLAYING.
        assertEquals(CacheState.PLAYING, cache.getItem(TONE).state);
    }

    @Test
    public void aDownloadedTrackResumesWhereItWasLeftAndPlayFromTheStartStartsItAtZero() throws Exception {
        open();
        AppHost.onWifi();
        host.choose(DOWNLOAD, R.string.audio_context_menu_download);
        host.run();
        host.choose(DOWNLOAD, R.string.audio_context_menu_play);
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Position after about 3 s of play, kept to compare with the resumed position.
        int left = player.getPosition();
        host.rows().getChildAt(ASSET).performClick();
        host.run();
        host.choose(DOWNLOAD, R.string.audio_context_menu_resume);
        host.run();
        assertEquals("5 Playing | Tone (download) | pause", playing());
        // it goes on where it was left (the host's clock moves on a few ms with each step)
        assertTrue(player.getPosition() >= left && player.getPosition() < left + 1000);
        // Resetting the position makes the next play start near 0 instead of where the track was
        // left.
        host.choose(DOWNLOAD, R.string.audio_context_menu_reset_position);
        host.run();
        host.choose(DOWNLOAD, R.string.audio_context_menu_play);
        host.run();
        assertTrue(player.getPosition() < 1000);
    }

    @Test
    public void rotationKeepsTheListThePlayingTrackAndAnOpenTrackInfoDialog() throws Exception {
        addAssetTags();
        open();
        host.rows().getChildAt(ASSET).performClick();
        host.run();
        host.choose(ASSET, R.string.audio_context_menu_track_info);
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();

        // Recreating the activity, as a rotation does, must keep the seven rows, the playing track
        // and its title.
        controller.recreate();
        screen = controller.get();
        host.run();
        assertEquals(7, host.rows().getChildCount());
        assertEquals("6 Playing | Tone | pause", playing());
        // Android shows the managed dialog that was open again; Robolectric's activity keeps its dialogs
        // itself and leaves that out.
        screen.showDialog(Radio94269.DIALOG_TRACK_INFO);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog is built after the recreate and shows the same tags.
        assertTrue(restored != info && restored.isShowing());
        assertEquals("Tone", infoText(R.id.title_text));
        assertEquals("The Band", infoText(R.id.artist_text));

        // rotated while the track's info is read, the screen asks again before its list is back, and shows the track
        closeInfo();
        host.choose(ASSET, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // The progress dialog is shown by hand on the new screen, and the info lookup started
        // before the recreate still ends in the track's dialog.
        screen.showDialog(Radio94269.DIALOG_GETTING_TRACK_INFO);
        host.run();
        assertEquals("Tone", infoText(R.id.title_text));
        assertEquals(7, host.rows().getChildCount());
    }
}
