/*
 * Robolectric tests for the Radio94275 screen, which drive it the way a user would and then check
 * the bound AudioService and AudioCacheService, the list rows, the controls, toasts, dialogs and
 * started intents. An AppHost does the driving: it binds both services, opens the activity, clicks
 * views, picks options and context-menu items, and runs pending work. setUp clears the static
 * playlist and the cache maps before binding, so no test sees state left by another. tearDown
 * takes the activity through its lifecycle before the player service is destroyed, then resets
 * DataSource. One local station on the loopback address serves the streams, the .pls link and the
 * downloadable tone for the whole class.
 */
package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.util.Arrays;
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
public class Radio94275Test {
    /**
     * Prefix shared by the preference file name, the downloader's action and its extra key, all
     * checked below.
     */
    private static final String P = "com.mivorio.dev295341.app463461.";
    /**
     * Station on the loopback address; stream URLs in the player and in shared text are compared
     * against it.
     */
    private static final String BASE = "http://127.0.0.1:" + StandInStation.DEFAULT_PORT;
    /**
     * The downloadable tone's URL is also its key in the cache service, for state, path and
     * membership checks.
     */
    private static final String TONE = BASE + "/files/tone.wav";
    /**
     * Path of the shipped tone in the app's assets, opened to build the DataSource that test
     * metadata is attached to.
     */
    private static final String ASSET = "Radio94275/radio_playlist_463461_295341_94275/tone.wav";
    // the rows once the station's playlist is expanded
    private static final int LIVE = 0;
    /**
     * Row 1, the second stream taken from the .pls link, has no constant; these indexes hold only
     * once the list has its five rows.
     */
    private static final int WEB_STREAM = 2;
    private static final int DOWNLOAD = 3;
    private static final int SHIPPED = 4;

    /**
     * A class rule, so the station is started once and shared by every test in the class.
     */
    @ClassRule
    public static final ExternalResource STATION = AppHost.station();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test gets its own host and fresh fields.
     */
    private final AppHost host = new AppHost();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio94275> controller;
    private Radio94275 activity;

    @Before
    public void setUp() {
        // Every source reports a 10000 ms duration and no preparation delay, so playback can begin
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The screen builds its playlist afresh instead of reusing one held statically from an
        // earlier test.
        Radio94275_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Radio94275_cache.dat", null);
        // the player and the cache service, as the screen binds them
        host.bindServices();
        // These fields are read only after bindServices has filled them on the host.
        audio = host.player;
        cache = host.cache;
    }

    @After
    public void tearDown() {
        // Null when a test never opened the screen; otherwise the activity is paused, stopped and
        // destroyed before the player service goes.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.playerService.destroy();
        // Clears the file-descriptor transform that the track-info test sets, since it is static.
        DataSource.reset();
    }

    /** Opens the screen with the intent its navigation entry sends, and lets it load its list. */
    private void open() {
        open(new Intent().setClass(app, Radio94275.class));
    }

    private void open(Intent intent) {
        // The controller is kept for teardown and lifecycle changes; activity must be fetched
        // again whenever the controller recreates it.
        controller = host.open(Radio94275.class, intent);
        activity = controller.get();
    }

    private String rowTitle(int row) {
        // A child view's position matches its list position only while the list is laid out from
        // the top, as it is here.
        return ((TextView) host.rows().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /** The track the list shows in the row. */
    private Object listed(int row) {
        // Returns the adapter's own item object, so assertSame can show the list and the player
        // hold one instance.
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private String trackTitle() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field gives null rather than its text, so asserting null means the field is not
        // shown.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Presses OK on the info dialog. Robolectric prepares a managed dialog only when it makes it, where
     * Android prepares it on every showDialog: it is dropped so that the next one is prepared.
     */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
    }

    @Test
    public void openedFromTheNavigationItListsTheExpandedStationsAndPlaysTheFirst() {
        // setup() runs the launcher through creation, so its options menu exists to be searched.
        Custompage265411 launcher = Robolectric.buildActivity(Custompage265411.class).setup().get();
        Menu navigation = shadowOf(launcher).getOptionsMenu();
        for (int i = 0; i < navigation.size(); i++) {
            // The item is found by its title string, not by an id.
            if (navigation.getItem(i).getTitle().toString().equals(app.getString(R.string.Radio94275_activity_title))) {
                navigation.performIdentifierAction(navigation.getItem(i).getItemId(), 0);
            }
        }
        // Opening with the intent the launcher actually started covers the real navigation path.
        open(shadowOf(app).getNextStartedActivity());

        assertEquals("Station", activity.getTitle().toString());
        // the .pls link became the two streams it lists
        assertEquals(5, host.rows().getChildCount());
        assertEquals(Arrays.asList("Live station", "Stand-in station", "Stand-in station (web)", "Tone to download",
                "Shipped tone"), Arrays.asList(rowTitle(0), rowTitle(1), rowTitle(2), rowTitle(3), rowTitle(4)));
        // The expanded list is saved to this file, which a later open loads.
        assertTrue(app.getFileStreamPath("Radio94275_playlist.json").exists());
        assertSame(audio.getPlaylist().getItem(SHIPPED), listed(SHIPPED));
        // With nothing chosen, the first row, the live stream, starts on open.
        assertEquals(BASE + "/stream", audio.getCurrentItem().url);
        assertTrue(audio.isPlaying());
        assertEquals("Live station", trackTitle());
    }

    @Test
    public void aTappedRowPlaysAndPausePlayNextPreviousAndStopDriveThePlayer() {
        open();
        host.rows().getChildAt(SHIPPED).performClick();
        host.run();
        assertEquals("Shipped tone", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals("Shipped tone", trackTitle());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));

        host.click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        host.click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Shipped tone", audio.getCurrentItem().title);

        // Next from the last row (4) wraps to row 0, and prev from 0 wraps back to 4, as the index
        // check confirms.
        host.click(R.id.next);
        assertEquals("Live station", trackTitle());
        host.click(R.id.prev);
        assertEquals("Shipped tone", trackTitle());
        assertEquals(SHIPPED, audio.getPlaylist().getCurrentIndex());

        host.click(R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(shows(R.id.play));
        // After stop the title view is empty.
        assertEquals("", trackTitle());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuSetTheModesAndAReloadedListKeepsThem() {
        open();
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Repeat starts at OFF and each tap steps it OFF → ONE_TRACK → ALL_TRACKS → OFF; only the
        // first and last steps show a checked toast.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        host.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

        // Menu items set a mode directly rather than stepping it.
        host.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // Modes are stored as enum names in the prefixed "AudioActivity" preferences.
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));

        // opened again, the list loaded from its file takes the chosen modes
        controller.pause().stop().destroy();
        open();
        // The playlist's own fields are read, so the check is on the list loaded from file, not
        // just the service's setting.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsTheListeningToTextOfThePlayingTrackOrOfTheRow() {
        open();
        host.menu(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With no row chosen, share uses the playing track: its title and then its URL.
        assertEquals("Listening to Live station " + BASE + "/stream", sent.getStringExtra(Intent.EXTRA_TEXT));

        host.choose(SHIPPED, R.string.audio_context_menu_share);
        // Sharing the shipped row gives only its title, with no URL after it.
        assertEquals("Listening to Shipped tone", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStationStatusOrTheTagsOfAShippedTrack() throws Exception {
        open();
        host.choose(LIVE, R.string.audio_context_menu_track_info);
        // A progress dialog shows at once while the lookup waits; the info dialog appears only
        // after the pending work runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The title field holds the track title, a blank line, then a second line.
        assertEquals("Live station\n\ntone", dialogText(R.id.title_text));
        assertEquals("Station online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 64 kbps",
                dialogText(R.id.shoutcast_text));
        closeInfo();

        // a stream whose 7.html is no status line shows its own fields, and is not asked again
        host.choose(WEB_STREAM, R.string.audio_context_menu_track_info);
        host.run();
        assertEquals("Stand-in station (web)", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
        closeInfo();
        host.choose(WEB_STREAM, R.string.audio_context_menu_track_info);
        // A second request for the same stream queues no background work.
        assertTrue(host.backgroundWork.isEmpty());
        host.run();
        closeInfo();

        // Maps the asset's descriptor and offset to a string key, so the metadata added here
        // matches the source the screen builds from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset " + offset);
        AssetFileDescriptor asset = app.getAssets().openFd(ASSET);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        host.choose(SHIPPED, R.string.audio_context_menu_track_info);
        host.run();
        assertEquals("Shipped tone", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        // A tag with no value leaves its field hidden.
        assertEquals(null, dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // The description comes from the playlist, not from the tags.
        assertEquals("A tone that ships with the app", dialogText(R.id.description_text));
    }

    @Test
    public void refreshExpandsTheListAgainThroughItsManagerWithTheSpinnerShowing() {
        open();
        Playlist before = audio.getPlaylist();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // While the refresh runs, its menu item shows an expanded action view; running the pending
        // work collapses it.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        Playlist after = audio.getPlaylist();
        // The refresh yields a new Playlist object that isSamePlaylist still matches.
        assertNotSame(before, after);
        assertTrue(after.isSamePlaylist(before));
        assertEquals(5, host.rows().getChildCount());
        // the player goes on with the track it had
        assertEquals(LIVE, after.getCurrentIndex());
    }

    @Test
    public void aDownloadCanBeCancelledWhileQueuedDeletedAndDownloadedToPlay() {
        // on Wi-Fi, downloads are kept in the cache
        AppHost.onWifi();
        open();
        host.choose(DOWNLOAD, R.string.audio_context_menu_download);
        // Choosing download only queues the item; the started service intent is captured to
        // deliver later.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(TONE).state);
        Intent download = shadowOf(app).getNextStartedService();
        host.choose(DOWNLOAD, R.string.audio_context_menu_cancel_download);
        Intent cancel = shadowOf(app).getNextStartedService();
        // Cancel sends its own service intent carrying the same URL.
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TONE, cancel.getStringExtra(P + "extra.FROM_URI"));
        // The download captured before the cancel is delivered only now, and the file still
        // appears.
        host.start(download);
        host.run();
        String path = cache.getFilePath(TONE);
        assertTrue(new File(path).exists());

        // Deleting removes both the file and the cache entry.
        host.choose(DOWNLOAD, R.string.audio_context_menu_delete_download);
        host.run();
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(TONE));

        host.choose(DOWNLOAD, R.string.audio_context_menu_download_and_play);
        host.run();
        assertTrue(new File(path).exists());
        assertTrue(audio.isPlaying());
        assertEquals("Tone to download", audio.getCurrentItem().title);
        assertEquals("Tone to download", trackTitle());

        // left with Back and opened again, the cache entry follows the player and keeps the file it has
        controller.pause().stop().destroy();
        open();
        // After reopening, the cached track's state follows the player, and the entry stays.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(TONE).state);
        assertTrue(cache.isInCache(TONE));
    }

    @Test
    public void rotatingKeepsTheListThePlayingTrackAndAnOpenTrackInfoDialog() {
        open();
        host.rows().getChildAt(SHIPPED).performClick();
        host.choose(SHIPPED, R.string.audio_context_menu_track_info);
        host.run();
        // The qualifier change plus configurationChange makes a new activity instance, so activity
        // is fetched again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        activity = controller.get();
        host.run();
        assertEquals(5, host.rows().getChildCount());
        assertEquals("Shipped tone", trackTitle());
        assertTrue(audio.isPlaying());
        assertEquals(SHIPPED, audio.getPlaylist().getCurrentIndex());
        assertSame(audio.getPlaylist().getItem(SHIPPED), listed(SHIPPED));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Shipped tone", dialogText(R.id.title_text));

        // rotated while the track's info is read, the screen asks again before its list is back, and shows the track
        closeInfo();
        host.choose(SHIPPED, R.string.audio_context_menu_track_info);
        // The lookup asked for just before is still pending when the screen is recreated.
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        host.run();
        assertEquals("Shipped tone", dialogText(R.id.title_text));
        assertEquals(5, host.rows().getChildCount());
    }
}
