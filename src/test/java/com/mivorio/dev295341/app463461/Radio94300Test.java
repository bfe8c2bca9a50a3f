package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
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

/** Radio94300 as a user drives it, with its player, cache service and playlist manager run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class Radio94300Test {
    /**
     * Package prefix used to build the fully qualified preference names, intent actions and extras
     * that the assertions compare against.
     */
    private static final String P = "com.mivorio.dev295341.app463461.";
    private static final String BASE = "http://127.0.0.1:" + StandInStation.DEFAULT_PORT;
    private static final String STREAM = BASE + "/stream";
    /**
     * The downloadable row's URL; its cached copy is compared byte-length against
     * stubs/station/files/tone.wav.
     */
    private static final String TONE = BASE + "/files/tone.wav";
    /**
     * Asset path opened in the track-info test only to learn the file's start offset inside the
     * package.
     */
    private static final String ASSET = "Radio94300/radio_playlist_463461_295341_94300/tone.wav";
    /** rows after the .m3u link is expanded: stream, the two streams it lists, the download, the asset */
    private static final int DOWNLOAD_ROW = 3;
    private static final int ASSET_ROW = 4;

    /**
     * As a class rule, the resource's before and after run once around all tests of this class, so
     * every test shares one station.
     */
    @ClassRule
    public static final ExternalResource STATION = AppHost.station();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * The player and cache are the bound service instances from setUp, and they outlive any one
     * screen; controller and screen are replaced by open() and by recreate.
     */
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Radio94300> controller;
    private Radio94300 screen;

    @Before
    public void setUp() {
        // These calls are static, so their state would otherwise carry from one test into the next
        // in the same run.
        Radio94300_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Radio94300_cache.dat", null);
        // Every source reports a 600000 ms (ten minute) duration and no preparation delay, so a
        // track is prepared without waiting and is long enough to still be playing at each
        // assertion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // the player and the cache service, as the screen binds them
        host.bindServices();
        player = host.player;
        cache = host.cache;
    }

    @After
    public void tearDown() {
        // Resets Robolectric's DataSource so the file-descriptor transform set in the track-info
        // test does not carry into later tests.
        DataSource.reset();
    }

    /** Opens the screen with the intent its navigation entry sends. */
    private void open() {
        // The controller is kept so tests can later pause, stop, destroy or recreate this same
        // screen.
        controller = host.open(Radio94300.class);
        screen = controller.get();
    }

    private String rowTitle(int row) {
        // The row is a child index of the laid-out list, so it must be one of the attached rows;
        // for a row with no child view, getChildAt returns null and the lookup throws.
        return ((TextView) host.rows().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private void chooseFromRow(int row, int titleRes) {
        // Chooses the row's context-menu item whose title is titleRes, then runs whatever
        // background work that choice queued.
        host.choose(row, titleRes);
        host.run();
    }

    private int visibility(int viewId) {
        return screen.findViewById(viewId).getVisibility();
    }

    private String dialogText(int viewId) {
        // Assumes the latest dialog is the one being read and that it is still open.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = (TextView) dialog.findViewById(viewId);
        // A hidden text view reads as "", so an expected "" passes whether the field is hidden or
        // empty.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /**
     * Closes the track-info dialog. Android prepares a managed dialog at each showDialog, Robolectric only
     * when it creates it: removing it lets the next one be prepared as on a device.
     */
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        // dismiss alone would leave the managed dialog cached.
        screen.removeDialog(2);
    }

    @Test
    public void openingTheScreenListsOneRowPerTrackOfItsExpandedPlaylist() {
        open();
        assertEquals(5, host.rows().getChildCount());
        // The first two rows share a title, so later assertions tell them apart by URL or index,
        // not by title.
        String[] titles = {"Stand-in station", "Stand-in station", "Stand-in station (web)", "Tone (download)", "Tone"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        assertEquals(app.getString(R.string.Radio94300_activity_title), screen.getTitle().toString());
        // The refresh action view is expanded only while a reload runs (see the refresh test), so
        // a collapsed view here means opening started no reload.
        assertFalse(host.menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aTappedRowPlaysAndPlayPauseStopNextAndPreviousControlThePlayer() {
        open();
        // The click only queues playback; the player reports playing once host.run() has carried
        // it out.
        host.rows().getChildAt(0).performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals(STREAM, player.getCurrentItem().url);
        assertEquals("Stand-in station", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Play and pause swap visibility, so exactly one of the two shows for each player state.
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        host.click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        host.click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // From index 0, next goes to 1, and a second next goes to 2, whose URL is /web/stream;
        // prev then returns to 1 without stopping playback.
        host.click(R.id.next);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        host.click(R.id.next);
        assertEquals(BASE + "/web/stream", player.getCurrentItem().url);
        assertEquals("Stand-in station (web)", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        host.click(R.id.prev);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying());

        host.click(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Stopping also clears the displayed track title.
        assertEquals("", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsSetTheModeAndTheIndicatorsSaySo() {
        open();
        host.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        host.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        // The repeat mode is saved under REPEAT_MODE as the enum's name, and the shuffle mode
        // under PLAYLIST_MODE, in the AudioActivity preferences.
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

        host.click(R.id.indicator_shuffle);
        // Each indicator tap also shows a toast naming the mode that results.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        // the tap steps on from the ALL_TRACKS chosen in the menu
        host.click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void theIndicatorsTurnShuffleOnAndOffAndStepRepeatAndAReloadedListKeepsBoth() {
        open();
        // Shuffle toggles on each tap: on, off, then on again, so it ends in SHUFFLE.
        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        host.click(R.id.indicator_shuffle);
        // Starting from OFF, repeat cycles ONE_TRACK, ALL_TRACKS, OFF and back to ONE_TRACK, so
        // the reload below should find ONE_TRACK.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            host.click(R.id.indicator_repeat);
            assertEquals(mode, player.getPlaylist().repeatMode);
        }
        // The screen is fully torn down and opened again; the playlist the player then holds must
        // carry both modes.
        controller.pause().stop().destroy();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
    }

    private android.content.SharedPreferences modes() {
        // Mode 0 is Context.MODE_PRIVATE; the file name is the package prefix plus AudioActivity.
        return app.getSharedPreferences(P + "AudioActivity", 0);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheChosenTrack() {
        open();
        host.rows().getChildAt(0).performClick();
        host.run();
        // Sharing from the menu sends the listening_to text for the playing track, followed by a
        // space and its URL.
        host.menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Stand-in station") + " " + STREAM,
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row's context menu sends that row's track instead; for the asset track
        // the text has no URL appended.
        chooseFromRow(ASSET_ROW, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, "Tone"),
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStationStatusOfAStreamAndTheTagsOfAnAssetTrack() throws Exception {
        open();
        chooseFromRow(0, R.string.audio_context_menu_track_info);
        // The dialog joins its lines with the platform's line separator, so the expected strings
        // are built the same way.
        String line = System.getProperty("line.separator");
        assertEquals("Stand-in station" + line + line + "tone", dialogText(R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + line
                + app.getString(R.string.metadata_current_listeners, 0, 0) + line
                + app.getString(R.string.metadata_peak_listeners, 0) + line
                + app.getString(R.string.metadata_max_listeners, 32) + line
                + app.getString(R.string.metadata_bitrate, 64), dialogText(R.id.shoutcast_text));
        closeInfo();

        // a stream whose server has no status page shows no status, and is not asked again
        for (int time = 0; time < 2; time++) {
            host.choose(2, R.string.audio_context_menu_track_info);
            assertEquals(time > 0, host.backgroundWork.isEmpty());
            host.run();
            assertEquals("Stand-in station (web)", dialogText(R.id.title_text));
            assertEquals("", dialogText(R.id.shoutcast_text));
            closeInfo();
        }

        // the tags of the asset file, as the platform's retriever reads them from its descriptor
        AssetFileDescriptor asset = app.getAssets().openFd(ASSET);
        long offset = asset.getStartOffset();
        asset.close();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset at " + start);
        DataSource tone = DataSource.toDataSource("asset at " + offset);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        chooseFromRow(ASSET_ROW, R.string.audio_context_menu_track_info);
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("A tone that ships with the app", dialogText(R.id.description_text));
    }

    @Test
    public void refreshReloadsThePlaylistThroughItsManagerAndTheListFollows() {
        open();
        // The adapter's first item is compared by identity after the refresh, which shows the list
        // was rebuilt rather than kept.
        Object before = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        host.menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(host.menu().findItem(R.id.refresh).isActionViewExpanded());
        // peek leaves the EXPAND intent queued; it is carried out by the host.run() below, which
        // also collapses the refresh view once the load finishes.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(P + "Radio94300.PlaylistManager.action.EXPAND", expand.getAction());
        host.run();
        assertFalse(host.menu().findItem(R.id.refresh).isActionViewExpanded());
        Object after = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        assertNotSame(before, after);
        assertEquals(STREAM, ((AudioItem) after).url);
        assertEquals(5, host.rows().getChildCount());
        // After the refresh, the player plays from the same playlist object the manager now holds.
        assertEquals(Radio94300_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());
    }

    @Test
    public void aDownloadableTrackIsDownloadedCancelledDeletedAndDownloadedThenPlayedFromItsRowMenu() {
        open();
        // The item is not run here, so the cache shows QUEUED and the FileDownloader start
        // request, carrying the URL in FROM_URI, is still waiting.
        host.choose(DOWNLOAD_ROW, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(TONE).state);
        Intent fetch = shadowOf(app).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), fetch.getComponent().getClassName());
        assertEquals(TONE, fetch.getStringExtra(P + "extra.FROM_URI"));
        // the downloader is told to call it off
        host.choose(DOWNLOAD_ROW, R.string.audio_context_menu_cancel_download);
        // Pops the fetch intent so that the following peek returns the CANCEL intent queued after
        // it.
        shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).peekNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TONE, cancel.getStringExtra(P + "extra.FROM_URI"));
        // here it comes after the download has run, so the file arrives
        Robolectric.buildIntentService(FileDownloader.class, fetch).create().get().onHandleIntent(fetch);
        host.run();
        assertTrue(cache.isInCache(TONE));
        String path = cache.getFilePath(TONE);
        // A matching length shows the whole file was written to the cache path.
        assertEquals(new File("stubs/station/files/tone.wav").length(), new File(path).length());

        // Deleting removes both the file on disk and the cache entry.
        chooseFromRow(DOWNLOAD_ROW, R.string.audio_context_menu_delete_download);
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(TONE));

        // Download-and-play both caches the file and starts playback at the download row, index 3.
        chooseFromRow(DOWNLOAD_ROW, R.string.audio_context_menu_download_and_play);
        assertTrue(cache.isInCache(TONE));
        assertTrue(player.isPlaying());
        assertEquals(DOWNLOAD_ROW, player.getPlaylist().getCurrentIndex());
        assertEquals(TONE, player.getCurrentItem().url);
    }

    @Test
    public void openedAgainTheScreenSyncsTheCacheWithItsList() {
        AppHost.onWifi();
        open();
        chooseFromRow(DOWNLOAD_ROW, R.string.audio_context_menu_download);
        // This sets up both cases for the sync on reopening: a cached entry left in PLAYING, and a
        // stream marked cached that was never downloaded.
        cache.setState(TONE, CacheItem.CacheState.PLAYING);
        String gone = BASE + "/web/stream";
        cache.setInCache(gone, true);

        // left with Back and opened again from the navigation
        controller.pause().stop().destroy();
        open();
        // the player plays nothing, a cached file that is there stays, one that is not is dropped
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(TONE).state);
        assertTrue(cache.isInCache(TONE));
        assertFalse(cache.isInCache(gone));
    }

    @Test
    public void rotatingKeepsTheListThePlayingTrackAndAnOpenTrackInfoDialog() {
        open();
        host.rows().getChildAt(0).performClick();
        host.run();
        chooseFromRow(0, R.string.audio_context_menu_track_info);
        // The status text is kept so the recreated screen's dialog can be compared with it.
        String status = dialogText(R.id.shoutcast_text);

        controller.recreate();
        // recreate builds a new activity instance, so screen must be fetched again before any view
        // lookup.
        screen = controller.get();
        host.run();
        assertEquals(5, host.rows().getChildCount());
        assertEquals("Stand-in station (web)", rowTitle(2));
        assertEquals(status, dialogText(R.id.shoutcast_text));
        assertTrue(player.isPlaying());
        // The playing index and the play/pause state survive the rotation, because the player
        // service is the same instance.
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertEquals("Stand-in station", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));

        // rotated while the track's info is read, the screen asks again before its list is back, and shows the track
        closeInfo();
        // The track-info read is queued but not run, so the rotation below happens while it is
        // still pending.
        host.choose(ASSET_ROW, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        host.run();
        assertEquals("Tone", dialogText(R.id.title_text));
        assertEquals(5, host.rows().getChildCount());
    }

    @Test
    public void rotatedWhileItsManagerIsLoadingTheScreenListsTheTracksTheManagerHolds() {
        open();
        // the manager has begun a load (the status its LOAD writes first), still holding the list it had
        app.getSharedPreferences(P + "Radio94300.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        screen = controller.get();
        host.run();
        assertEquals(5, host.rows().getChildCount());
        assertEquals("Tone", rowTitle(ASSET_ROW));
    }
}
