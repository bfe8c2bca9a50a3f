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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import station.StandInStation;

@RunWith(RobolectricTestRunner.class)
public class Radio94275Test {
    private static final String P = "com.mivorio.dev295341.app463461.";
    private static final String BASE = "http://127.0.0.1:" + StandInStation.DEFAULT_PORT;
    private static final String TONE = BASE + "/files/tone.wav";
    private static final String ASSET = "Radio94275/radio_playlist_463461_295341_94275/tone.wav";
    // the rows once the station's playlist is expanded
    private static final int LIVE = 0;
    private static final int WEB_STREAM = 2;
    private static final int DOWNLOAD = 3;
    private static final int SHIPPED = 4;
    private static StandInStation station;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> backgroundWork = new ArrayList<>();
    private ServiceController<AudioService> player;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio94275> controller;
    private Radio94275 activity;

    @BeforeClass
    public static void startStation() throws Exception {
        station = new StandInStation(StandInStation.DEFAULT_PORT, new File("stubs/station/files"));
        station.start();
    }

    @AfterClass
    public static void stopStation() {
        station.stop();
    }

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Radio94275_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Radio94275_cache.dat", null);
        player = Robolectric.buildService(AudioService.class).create();
        audio = player.get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // the intents the screen binds with
        Intent bindPlayer = new Intent(P + "audio.action.START", null, app, AudioService.class);
        Intent bindCache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindPlayer, bindPlayer.getComponent(), audio.onBind(bindPlayer));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        player.destroy();
        DataSource.reset();
    }

    /** Opens the screen with the intent its navigation entry sends, and lets it load its list. */
    private void open() {
        open(new Intent().setClass(app, Radio94275.class));
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Radio94275.class, intent).setup();
        activity = controller.get();
        run();
    }

    /** Delivers broadcasts and bindings, runs background work and the services the app started, until all is done. */
    private void run() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = !backgroundWork.isEmpty();
            for (Runnable work : new ArrayList<>(backgroundWork)) {
                backgroundWork.remove(work);
                work.run();
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                handle(intent);
            }
        }
    }

    private void handle(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else if (name.equals(Radio94275_PlaylistManager.class.getName())) {
            Robolectric.buildIntentService(Radio94275_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        }
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private String rowTitle(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.performIdentifierAction(id, 0);
        run();
    }

    /** Long-presses the row and picks the entry of its context menu; the caller runs what it started. */
    private void contextMenu(int row, int titleRes) {
        rows().getChildAt(row).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** The track the list shows in the row. */
    private Object listed(int row) {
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
        Custompage265411 launcher = Robolectric.buildActivity(Custompage265411.class).setup().get();
        Menu navigation = shadowOf(launcher).getOptionsMenu();
        for (int i = 0; i < navigation.size(); i++) {
            if (navigation.getItem(i).getTitle().toString().equals(app.getString(R.string.Radio94275_activity_title))) {
                navigation.performIdentifierAction(navigation.getItem(i).getItemId(), 0);
            }
        }
        open(shadowOf(app).getNextStartedActivity());

        assertEquals("Station", activity.getTitle().toString());
        // the .pls link became the two streams it lists
        assertEquals(5, rows().getChildCount());
        assertEquals(Arrays.asList("Live station", "Stand-in station", "Stand-in station (web)", "Tone to download",
                "Shipped tone"), Arrays.asList(rowTitle(0), rowTitle(1), rowTitle(2), rowTitle(3), rowTitle(4)));
        assertTrue(app.getFileStreamPath("Radio94275_playlist.json").exists());
        assertSame(audio.getPlaylist().getItem(SHIPPED), listed(SHIPPED));
        assertEquals(BASE + "/stream", audio.getCurrentItem().url);
        assertTrue(audio.isPlaying());
        assertEquals("Live station", trackTitle());
    }

    @Test
    public void aTappedRowPlaysAndPausePlayNextPreviousAndStopDriveThePlayer() {
        open();
        rows().getChildAt(SHIPPED).performClick();
        run();
        assertEquals("Shipped tone", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals("Shipped tone", trackTitle());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Shipped tone", audio.getCurrentItem().title);

        click(R.id.next);
        assertEquals("Live station", trackTitle());
        click(R.id.prev);
        assertEquals("Shipped tone", trackTitle());
        assertEquals(SHIPPED, audio.getPlaylist().getCurrentIndex());

        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(shows(R.id.play));
        assertEquals("", trackTitle());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuSetTheModes() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsTheListeningToTextOfThePlayingTrackOrOfTheRow() {
        open();
        menu(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Live station " + BASE + "/stream", sent.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(SHIPPED, R.string.audio_context_menu_share);
        assertEquals("Listening to Shipped tone", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStationStatusOrTheTagsOfAShippedTrack() throws Exception {
        open();
        contextMenu(LIVE, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Live station\n\ntone", dialogText(R.id.title_text));
        assertEquals("Station online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 64 kbps",
                dialogText(R.id.shoutcast_text));
        closeInfo();

        // a stream whose 7.html is no status line shows its own fields, and is not asked again
        contextMenu(WEB_STREAM, R.string.audio_context_menu_track_info);
        run();
        assertEquals("Stand-in station (web)", dialogText(R.id.title_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
        closeInfo();
        contextMenu(WEB_STREAM, R.string.audio_context_menu_track_info);
        assertTrue(backgroundWork.isEmpty());
        run();
        closeInfo();

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset " + offset);
        AssetFileDescriptor asset = app.getAssets().openFd(ASSET);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextMenu(SHIPPED, R.string.audio_context_menu_track_info);
        run();
        assertEquals("Shipped tone", dialogText(R.id.title_text));
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals(null, dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("A tone that ships with the app", dialogText(R.id.description_text));
    }

    @Test
    public void refreshExpandsTheListAgainThroughItsManagerWithTheSpinnerShowing() {
        open();
        Playlist before = audio.getPlaylist();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());
        Playlist after = audio.getPlaylist();
        assertNotSame(before, after);
        assertTrue(after.isSamePlaylist(before));
        assertEquals(5, rows().getChildCount());
        // the player goes on with the track it had
        assertEquals(LIVE, after.getCurrentIndex());
    }

    @Test
    public void aDownloadCanBeCancelledWhileQueuedDeletedAndDownloadedToPlay() {
        // on Wi-Fi, downloads are kept in the cache
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open();
        contextMenu(DOWNLOAD, R.string.audio_context_menu_download);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(TONE).state);
        Intent download = shadowOf(app).getNextStartedService();
        contextMenu(DOWNLOAD, R.string.audio_context_menu_cancel_download);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TONE, cancel.getStringExtra(P + "extra.FROM_URI"));
        handle(download);
        run();
        String path = cache.getFilePath(TONE);
        assertTrue(new File(path).exists());

        contextMenu(DOWNLOAD, R.string.audio_context_menu_delete_download);
        run();
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(TONE));

        contextMenu(DOWNLOAD, R.string.audio_context_menu_download_and_play);
        run();
        assertTrue(new File(path).exists());
        assertTrue(audio.isPlaying());
        assertEquals("Tone to download", audio.getCurrentItem().title);
        assertEquals("Tone to download", trackTitle());

        // back on the screen, the cache entry follows the player and keeps the file it has
        controller.stop().start();
        run();
        assertEquals(CacheItem.CacheState.STREAMING, cache.getItem(TONE).state);
        assertTrue(cache.isInCache(TONE));
    }

    @Test
    public void rotatingKeepsTheListThePlayingTrackAndAnOpenTrackInfoDialog() {
        open();
        rows().getChildAt(SHIPPED).performClick();
        contextMenu(SHIPPED, R.string.audio_context_menu_track_info);
        run();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        activity = controller.get();
        run();
        assertEquals(5, rows().getChildCount());
        assertEquals("Shipped tone", trackTitle());
        assertTrue(audio.isPlaying());
        assertEquals(SHIPPED, audio.getPlaylist().getCurrentIndex());
        assertSame(audio.getPlaylist().getItem(SHIPPED), listed(SHIPPED));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Shipped tone", dialogText(R.id.title_text));
    }
}
