package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.mivorio.dev295341.app463461.AudioService.PlaybackState;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import station.StandInStation;

@RunWith(RobolectricTestRunner.class)
public class Radio94296Test {
    private static final String P = "com.mivorio.dev295341.app463461.";
    private static final String BASE = "http://127.0.0.1:" + StandInStation.DEFAULT_PORT;
    private static final String TONE = BASE + "/files/tone.wav";
    private static final String PLAYLIST_FILE = "Radio94296_playlist.json";
    private static StandInStation station;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Runnable> backgroundWork = new ArrayList<>();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio94296> controller;
    private Radio94296 activity;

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
        // every track lasts 10 s and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Radio94296_PlaylistManager.setCurrentPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app,
                AudioService.class), new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app,
                AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Opens the screen with the intent its navigation entry sends, and lets it load its playlist. */
    private void open() {
        controller = Robolectric.buildActivity(Radio94296.class, new Intent().setClass(app, Radio94296.class)).setup();
        activity = controller.get();
        run();
    }

    private void reopen() {
        controller.pause().stop().destroy();
        open();
    }

    /** Delivers what the main thread has, runs the services the app started, then the background tasks. */
    private void run() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                handle(intent);
            } else if (!backgroundWork.isEmpty()) {
                backgroundWork.remove(0).run();
            } else {
                return;
            }
        }
    }

    private void handle(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else if (name.equals(Radio94296_PlaylistManager.class.getName())) {
            Robolectric.buildIntentService(Radio94296_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        } else {
            fail("unexpected service " + name);
        }
    }

    private ViewGroup rows() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++) {
            titles.add(((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private Menu menu() {
        return shadowOf(activity).getOptionsMenu();
    }

    private void menu(int id) {
        menu().performIdentifierAction(id, 0);
        run();
    }

    /** Long-presses the row and picks the entry of its context menu; the work it starts is not run yet. */
    private void choose(int row, int titleRes) {
        rows().getChildAt(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (activity.getString(titleRes).equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(null, i, 0);
                return;
            }
        }
        fail("no entry " + activity.getString(titleRes));
    }

    private static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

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
        assertEquals(Arrays.asList("Stand-in station", "Stand-in station", "Stand-in station (web)", "Tone (download)",
                "Tone"), rowTitles());
        assertEquals(5, Radio94296_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(app.getFileStreamPath(PLAYLIST_FILE).exists());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsPauseResumeStepAndStop() {
        open();
        // a fresh start plays the first track
        assertPlaying("Stand-in station", 0);
        rows().getChildAt(4).performClick();
        run();
        assertPlaying("Tone", 4);

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertPlaying("Tone", 4);

        click(R.id.next);
        assertPlaying("Stand-in station", 0);
        click(R.id.prev);
        assertPlaying("Tone", 4);

        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAndTheIndicatorsSetTheModeAndTheIndicatorsSaySo() {
        open();
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheSelectedTrack() {
        open();
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Stand-in station " + BASE + "/stream", send.getStringExtra(Intent.EXTRA_TEXT));

        rows().getChildAt(4).performClick();
        run();
        click(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        choose(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone (download) " + TONE,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStationStatusOfALiveStreamAndTheTagsOfAnAssetTrack() throws Exception {
        open();
        choose(0, R.string.audio_context_menu_track_info);
        run();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Stand-in station\n\ntone", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Station online\nListeners: "));
        assertTrue(status, status.endsWith("\nBitrate: 64 kbps"));

        // a stream whose status page is an ordinary web page shows its title alone, and is not asked again
        // (each dialog in a new screen: Robolectric prepares a managed dialog only when it creates it)
        reopen();
        choose(2, R.string.audio_context_menu_track_info);
        run();
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Stand-in station (web)", text(info, R.id.title_text));
        assertEquals(null, text(info, R.id.shoutcast_text));
        choose(2, R.string.audio_context_menu_track_info);
        assertTrue(backgroundWork.isEmpty());
        run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        reopen();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Radio94296/radio_playlist_463461_295341_94296/tone.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(4, R.string.audio_context_menu_track_info);
        run();
        info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals(null, text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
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
        saved.items.subList(1, saved.size()).clear();
        new Playlist.PlaylistLoader(saved).save(app, PLAYLIST_FILE);
        open();
        assertEquals(Arrays.asList("Stand-in station"), rowTitles());

        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(5, rows().getChildCount());
        assertEquals(5, audio.getPlaylist().size());
    }

    @Test
    public void theContextMenuDownloadsCancelsAndDeletesADownloadableTrack() {
        open();
        choose(3, R.string.audio_context_menu_download);
        run();
        assertTrue(cache.isInCache(TONE));
        File file = new File(cache.getFilePath(TONE));
        assertTrue(file.exists());
        choose(3, R.string.audio_context_menu_delete_download);
        run();
        assertFalse(cache.isInCache(TONE));
        assertFalse(file.exists());

        choose(3, R.string.audio_context_menu_download);
        choose(3, R.string.audio_context_menu_cancel_download);
        assertEquals(TONE, shadowOf(app).getNextStartedService().getStringExtra(P + "extra.FROM_URI"));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(TONE, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsDownloaded() {
        open();
        choose(3, R.string.audio_context_menu_download_and_play);
        run();
        assertTrue(cache.isInCache(TONE));
        assertPlaying("Tone (download)", 3);
    }

    @Test
    public void onWifiADownloadStaysInTheCacheWhenTheScreenOpensAgainUntilItsFileIsGone() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open();
        choose(3, R.string.audio_context_menu_download);
        run();
        reopen();
        assertTrue(cache.isInCache(TONE));
        new File(cache.getFilePath(TONE)).delete();
        reopen();
        assertFalse(cache.isInCache(TONE));
    }

    @Test
    public void rotatingKeepsTheListThePlayingTrackAndAnOpenTrackInfoDialog() {
        open();
        rows().getChildAt(4).performClick();
        run();
        choose(4, R.string.audio_context_menu_track_info);
        run();
        controller.recreate();
        activity = controller.get();
        run();
        assertEquals(5, rows().getChildCount());
        assertPlaying("Tone", 4);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("A tone that ships with the app", text(info.getWindow().getDecorView(), R.id.description_text));
    }
}
