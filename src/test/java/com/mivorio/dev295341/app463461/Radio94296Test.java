/*
 * Robolectric tests for the Radio94296 screen, run through the same AppHost: it binds the player
 * and cache services, opens the screen, clicks and chooses menu items, and runs pending work.
 * Tests cover the expanded list, the playback controls, the shuffle and repeat modes and their
 * stored preferences, sharing, track info, refresh from a one-track saved list, downloads, and
 * recreation. Before binding, setUp makes every track 10 s long and ready at once, and clears the
 * static playlist and the shared cache map; the host is also given the services the screen may
 * start. reopen destroys the screen before opening it again, which gives each track-info dialog a
 * fresh screen.
 */
package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import com.mivorio.dev295341.app463461.AudioService.PlaybackState;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

@RunWith(RobolectricTestRunner.class)
public class Radio94296Test {
    private static final String P = "com.mivorio.dev295341.app463461.";
    private static final String BASE = "http://127.0.0.1:" + StandInStation.DEFAULT_PORT;
    private static final String TONE = BASE + "/files/tone.wav";
    /**
     * The screen saves its playlist in this file; the refresh test writes a shorter list there
     * before opening.
     */
    private static final String PLAYLIST_FILE = "Radio94296_playlist.json";

    @ClassRule
    public static final ExternalResource STATION = AppHost.station();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio94296> controller;
    private Radio94296 activity;

    @Before
    public void setUp() {
        // every track lasts 10 s and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Only the shared cache map is cleared here, not a screen-specific one.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Radio94296_PlaylistManager.setCurrentPlaylist(null);
        host.bindServices();
        // the services this screen may start
        host.expected = Arrays.asList(AudioService.class, AudioCacheService.class, Radio94296_PlaylistManager.class,
                FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class);
        audio = host.player;
        cache = host.cache;
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Opens the screen with the intent its navigation entry sends, and lets it load its playlist. */
    private void open() {
        // Opened without an explicit intent; the host supplies one.
        controller = host.open(Radio94296.class);
        activity = controller.get();
    }

    private void reopen() {
        // The old screen is taken fully down before a new one opens, so nothing carries over
        // through the activity.
        controller.pause().stop().destroy();
        open();
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // Counts only rows with a view attached, which is every row in a five-track list laid out
        // from the top.
        for (int i = 0; i < host.rows().getChildCount(); i++) {
            titles.add(((TextView) host.rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        // Hidden fields give null, so a null check asserts the field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * One call checks state, index and title, and that pause is shown with play gone.
     */
    private void assertPlaying(String title, int index) {
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(index, audio.getPlaylist().getCurrentIndex());
        assertEquals(title, text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void openingTheScreenListsOneRowPerTrackWithTheStationPlaylistExpanded() {
        open();
        assertEquals("Radio 94296", activity.getTitle().toString());
        // Both streams from the .pls carry the same title as row 0 here.
        assertEquals(Arrays.asList("Stand-in station", "Stand-in station", "Stand-in station (web)", "Tone (download)",
                "Tone"), rowTitles());
        // The manager's static current playlist holds the five expanded tracks.
        assertEquals(5, Radio94296_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(app.getFileStreamPath(PLAYLIST_FILE).exists());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsPauseResumeStepAndStop() {
        open();
        // a fresh start plays the first track
        assertPlaying("Stand-in station", 0);
        host.rows().getChildAt(4).performClick();
        host.run();
        assertPlaying("Tone", 4);

        host.click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        host.click(R.id.play);
        assertPlaying("Tone", 4);

        // Next from row 4 wraps to 0; prev from 0 wraps back to 4.
        host.click(R.id.next);
        assertPlaying("Stand-in station", 0);
        host.click(R.id.prev);
        assertPlaying("Tone", 4);

        host.click(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsSetTheModeAndTheIndicatorsSaySo() {
        open();
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        host.click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Each change is written to the preferences at once, under the enum name.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        host.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        host.click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void theIndicatorsTurnShuffleOnAndOffAndStepRepeatAndAReloadedListKeepsBoth() {
        open();
        // Three shuffle taps end on SHUFFLE; the four repeat taps step ONE_TRACK, ALL_TRACKS, OFF
        // and back to ONE_TRACK.
        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        host.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        host.click(R.id.indicator_shuffle);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            host.click(R.id.indicator_repeat);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
        reopen();
        // The reopened screen's list takes both the last shuffle and the last repeat mode.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheSelectedTrack() {
        open();
        host.menu(R.id.share);
        // Started activities are read from the activity's shadow here.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Stand-in station " + BASE + "/stream", send.getStringExtra(Intent.EXTRA_TEXT));

        host.rows().getChildAt(4).performClick();
        host.run();
        // Stopped after playing "Tone", share still names that track, without a URL.
        host.click(R.id.stop);
        host.menu(R.id.share);
        assertEquals("Listening to Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Sharing row 3 adds the track's download URL after its title.
        host.choose(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone (download) " + TONE,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStationStatusOfALiveStreamAndTheTagsOfAnAssetTrack() throws Exception {
        open();
        host.choose(0, R.string.audio_context_menu_track_info);
        host.run();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Stand-in station\n\ntone", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        // Only the start and end of the status are fixed; the counts between are left open.
        assertTrue(status, status.startsWith("Station online\nListeners: "));
        assertTrue(status, status.endsWith("\nBitrate: 64 kbps"));

        // a stream whose status page is an ordinary web page shows its title alone, and is not asked again
        // (each dialog in a new screen: Robolectric prepares a managed dialog only when it creates it)
        reopen();
        host.choose(2, R.string.audio_context_menu_track_info);
        host.run();
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Stand-in station (web)", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        // A second request for the web stream queues no background work.
        host.choose(2, R.string.audio_context_menu_track_info);
        assertTrue(host.backgroundWork.isEmpty());
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        reopen();
        // Builds the same key the screen's source maps to, so the metadata below reaches the
        // retriever it uses.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Radio94296/radio_playlist_463461_295341_94296/tone.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        host.choose(4, R.string.audio_context_menu_track_info);
        host.run();
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals(null, text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // An asset track shows no station status.
        assertEquals(null, text(info, R.id.shoutcast_text));
        assertEquals("A tone that ships with the app", text(info, R.id.description_text));
    }

    @Test
    public void refreshExpandsThePlaylistAgainThroughItsManagerAndTheListFollows() throws Exception {
        // a playlist saved earlier, with only the first track, is what the screen loads
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Radio94296_track_files,
                R.array.Radio94296_track_titles, R.array.Radio94296_track_descriptions, R.array.Radio94296_track_types);
        builder.id = Radio94296.class.getName();
        Playlist saved = builder.build();
        // Drops every track after the first, so the saved list has one row.
        saved.items.subList(1, saved.size()).clear();
        new Playlist.PlaylistLoader(saved).save(app, PLAYLIST_FILE);
        open();
        // One row shows the screen took the saved list rather than expanding afresh.
        assertEquals(Arrays.asList("Stand-in station"), rowTitles());

        host.menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(host.menu().findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(host.menu().findItem(R.id.refresh).isActionViewExpanded());
        // After refresh the list and the player both have all five tracks.
        assertEquals(5, host.rows().getChildCount());
        assertEquals(5, audio.getPlaylist().size());
    }

    @Test
    public void theContextMenuDownloadsCancelsAndDeletesADownloadableTrack() {
        open();
        host.choose(3, R.string.audio_context_menu_download);
        host.run();
        // The finished download is in the cache with its file on disk.
        assertTrue(cache.isInCache(TONE));
        File file = new File(cache.getFilePath(TONE));
        assertTrue(file.exists());
        host.choose(3, R.string.audio_context_menu_delete_download);
        host.run();
        assertFalse(cache.isInCache(TONE));
        assertFalse(file.exists());

        host.choose(3, R.string.audio_context_menu_download);
        host.choose(3, R.string.audio_context_menu_cancel_download);
        // Nothing has run yet, so the first started service is the download itself, and the cancel
        // follows it for the same URL.
        assertEquals(TONE, shadowOf(app).getNextStartedService().getStringExtra(P + "extra.FROM_URI"));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TONE, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsDownloaded() {
        open();
        host.choose(3, R.string.audio_context_menu_download_and_play);
        host.run();
        assertTrue(cache.isInCache(TONE));
        // Once the download finishes, its row plays.
        assertPlaying("Tone (download)", 3);
    }

    @Test
    public void onWifiADownloadStaysInTheCacheWhenTheScreenOpensAgainUntilItsFileIsGone() {
        AppHost.onWifi();
        open();
        host.choose(3, R.string.audio_context_menu_download);
        host.run();
        reopen();
        // On Wi-Fi the entry survives a reopen while its file exists; with the file deleted, the
        // next reopen drops it.
        assertTrue(cache.isInCache(TONE));
        new File(cache.getFilePath(TONE)).delete();
        reopen();
        assertFalse(cache.isInCache(TONE));
    }

    @Test
    public void rotatingKeepsTheListThePlayingTrackAndAnOpenTrackInfoDialog() {
        open();
        host.rows().getChildAt(4).performClick();
        host.run();
        host.choose(4, R.string.audio_context_menu_track_info);
        host.run();
        // recreate makes a new activity instance, so activity is fetched again.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals(5, host.rows().getChildCount());
        assertPlaying("Tone", 4);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A tone that ships with the app", text(info.getWindow().getDecorView(), R.id.description_text));

        // rotated while the track's info is read, the screen asks again before its list is back, and shows the track
        host.choose(4, R.string.audio_context_menu_track_info);
        // The lookup asked for just before is still pending when the screen is recreated.
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        host.run();
        assertEquals("Tone", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
        assertEquals(5, host.rows().getChildCount());
    }
}
