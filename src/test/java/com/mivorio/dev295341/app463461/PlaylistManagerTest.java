/*
 * Exercises Radio94269_PlaylistManager by calling onHandleIntent directly and recording its
 * broadcasts as the action suffix plus the STATUS extra. The manager keeps its working list in a
 * static field, so each test sets or clears that field before running SAVE, LOAD, EXPAND or
 * CANCEL. Expansion fetches the playlist links in the track arrays from a local HTTP server
 * started by AppHost.startStation and replaces each link with the streams it lists. The cancel
 * test instead listens on the list's port with a socket that never answers. The last test checks
 * that four screens' managers each hand their expanded list to the audio service.
 */
package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import station.StandInStation;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev295341.app463461.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Radio94269_playlist.json";
    private static final String FOLDER = "Radio94269/radio_playlist_463461_295341_94269";
    private static final String STATION = "http://127.0.0.1:8642/";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> broadcasts;
    private Radio94269_PlaylistManager manager;

    @Before
    public void setUp() {
        // A broadcast becomes its action after the last dot, plus the STATUS extra when present,
        // for example "PLAYLIST_NOT_LOADED STALE".
        broadcasts = AppHost.broadcasts(intent -> {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            return intent.getAction().replaceFirst(".*\\.", "") + (status != null ? " " + status : "");
        }, P + "Radio94269.PlaylistManager.broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR");
        // Clears the static list so one test's result does not become the next test's input.
        Radio94269_PlaylistManager.setLoadedPlaylist(null);
        // The service is only created. Tests call onHandleIntent on it themselves, on the test
        // thread or on a thread they start.
        manager = Robolectric.buildIntentService(Radio94269_PlaylistManager.class).create().get();
    }

    private Intent intent(String action, String file) {
        Intent intent = new Intent(P + "Radio94269.PlaylistManager.action." + action, null, app, Radio94269_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", file);
    }

    /**
     * An EXPAND of the four Radio94269 arrays that also asks for a save, which is why a successful
     * run broadcasts PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
     */
    private Intent expandIntent() {
        return intent("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Radio94269_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio94269_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio94269_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio94269_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty playlist a screen hands the manager before it expands. */
    private Playlist template() {
        // Has no tracks. The folder and id set here are what the expanded and saved list keeps, as
        // the expand test checks through audioFolder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageFolder = FOLDER;
        builder.id = P + "Radio94269";
        return builder.build();
    }

    /** Runs the intent as the manager's worker does; returns what it broadcast. */
    private List<String> run(Intent intent) {
        // Clearing first keeps only this intent's broadcasts. The drain delivers whatever was
        // posted to the main thread before the copy is taken.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(broadcasts);
    }

    /** Has the player hold an unexpanded list of the screen's id; returns it for the manager to expand. */
    private Playlist playing(AudioService player, String radio) {
        // Has no tracks and no storage folder, only the id that ties it to the screen.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = P + radio;
        Playlist playlist = builder.build();
        player.setPlaylist(playlist);
        return playlist;
    }

    /** Runs an EXPAND of the screen's four track arrays through a new manager of that screen. */
    private <T extends IntentService> void expand(String radio, Class<T> manager) {
        Intent intent = new Intent(P + radio + ".PlaylistManager.action.EXPAND", null, app, manager);
        // Pairs an extra-name part with a resource-name part. For example, "FILES" with "files"
        // sets FILES_RES_ID to the id of the array Radio94269_track_files.
        String[] arrays = {"FILES", "files", "TITLES", "titles", "DESCRIPTIONS", "descriptions", "TRACK_TYPES", "types"};
        for (int i = 0; i < arrays.length; i += 2) {
            intent.putExtra(EXTRA + arrays[i] + "_RES_ID",
                    app.getResources().getIdentifier(radio + "_track_" + arrays[i + 1], "array", app.getPackageName()));
        }
        // Unlike run, this goes through Robolectric's controller for the given manager class,
        // using the intent it was built with.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            // Each track is shown as its url without the server prefix, followed by its type, for
            // example "station.pls PLAYLIST".
            tracks.add(item.url.replace(STATION, "") + " " + item.type);
        }
        return tracks;
    }

    @Test
    public void loadTakesAFreshSavedFileAndReportsStaleMissingAndUnnamedOnes() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Radio94269_track_files,
                R.array.Radio94269_track_titles, R.array.Radio94269_track_descriptions, R.array.Radio94269_track_types);
        builder.storageFolder = FOLDER;
        builder.id = P + "Radio94269";
        Playlist saved = builder.build();
        // SAVE writes the manager's current list, so the list is placed there first and cleared
        // afterwards, leaving LOAD to fill it again.
        Radio94269_PlaylistManager.setLoadedPlaylist(saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE", FILE)));
        Radio94269_PlaylistManager.setLoadedPlaylist(null);

        // A one-day age limit accepts the file just written.
        Intent load = intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load));
        Playlist loaded = Radio94269_PlaylistManager.getLoadedPlaylist();
        // A plain load keeps the resource order and types, so the PLAYLIST row and the .m3u row
        // come back unexpanded.
        assertEquals(Arrays.asList("stream LIVE_STREAM", "station.pls PLAYLIST", "station.m3u LIVE_STREAM",
                "files/tone.wav FILE", "tone.wav FILE"), tracks(loaded));
        assertEquals(saved.id, loaded.id);
        assertEquals(FOLDER, loaded.audioFolder);
        assertEquals("Tone (download)", loaded.getItem(3).title);
        assertFalse(Radio94269_PlaylistManager.isLoading(app));

        // Waiting 20 ms makes the file older than the 10 ms limit set below, so the same LOAD is
        // now refused as STALE.
        Thread.sleep(20);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        // A name never saved gives NOT_FOUND, while an empty name is reported as ERROR_LOADING
        // rather than NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent("LOAD", "Radio94300_playlist.json")));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(intent("LOAD", "")));
    }

    @Test
    public void expandReadsTheStationsPlaylistsIntoTheirStreamsAndSavesTheResult() throws Exception {
        // Before any server is started, expansion ends in ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expandIntent()));

        StandInStation station = AppHost.startStation();
        try {
            Radio94269_PlaylistManager.setLoadedPlaylist(template());
            // The manager expands into the template it was given and then saves it.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
        } finally {
            station.stop();
        }
        Playlist expanded = Radio94269_PlaylistManager.getLoadedPlaylist();
        // Five tracks become seven. The .pls row and the .m3u row are each replaced by two streams
        // read from them, one at stream and one at web/stream, while the plain stream and both
        // files stay.
        assertEquals(Arrays.asList("stream LIVE_STREAM", "stream LIVE_STREAM", "web/stream LIVE_STREAM",
                "stream LIVE_STREAM", "web/stream LIVE_STREAM", "files/tone.wav FILE", "tone.wav FILE"), tracks(expanded));
        assertEquals("Stand-in station (web)", expanded.getItem(2).title);
        assertEquals(FOLDER, expanded.audioFolder);

        // Loading the saved file gives back the same seven tracks, so the save took place after
        // the expansion.
        Radio94269_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(intent("LOAD", FILE)));
        assertEquals(tracks(expanded), tracks(Radio94269_PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void cancelStopsARunningExpansionAndTheStatusFollowsEachStep() throws Exception {
        Radio94269_PlaylistManager.setLoadedPlaylist(template());
        broadcasts.clear();
        // The expansion runs on its own thread, so the test can accept its request, check the
        // status flags and send CANCEL while the worker waits for a reply.
        Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
        // a station that takes the request for the .pls link and does not answer until the cancel
        try (ServerSocket silentStation = new ServerSocket(8642, 1, InetAddress.getByName("127.0.0.1"))) {
            worker.start();
            try (Socket request = silentStation.accept()) {
                // The first request is for the .pls link. The plain stream in row 0 is not
                // fetched.
                assertEquals("GET /station.pls HTTP/1.1",
                        new BufferedReader(new InputStreamReader(request.getInputStream())).readLine());
                // With SAVE_AFTER_EXPANDING set, the manager reports expanding, loading and saving
                // all at once while it works.
                assertTrue(Radio94269_PlaylistManager.isExpanding(app));
                assertTrue(Radio94269_PlaylistManager.isLoading(app));
                assertTrue(Radio94269_PlaylistManager.isSaving(app));
                // CANCEL is delivered through onStartCommand on the test thread while the worker
                // is still waiting on the accepted request.
                manager.onStartCommand(intent("CANCEL", null), 0, 2);
            }
        }
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the cancel is reported: there is no PLAYLIST_EXPANDED and no save.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts);
        assertFalse(Radio94269_PlaylistManager.isLoading(app));
        // The next LOAD also ends with CANCELLED_LOADING.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(intent("LOAD", FILE)));
    }

    @Test
    public void eachManagerHandsThePlayerTheListItExpanded() throws Exception {
        AppHost.bind("AudioCache.action.START", AudioCacheService.class); // the player binds the cache
        // One player serves all four managers. Each round gives it a fresh list with one screen's
        // id and then expects it to hold that manager's list object itself after the EXPAND.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        StandInStation station = AppHost.startStation();
        try {
            Radio94269_PlaylistManager.setLoadedPlaylist(playing(player.get(), "Radio94269"));
            expand("Radio94269", Radio94269_PlaylistManager.class);
            // The expanded list has seven tracks for Radio94269 and five for each of the other
            // screens.
            assertEquals(7, player.get().getPlaylist().size());
            assertSame(Radio94269_PlaylistManager.getLoadedPlaylist(), player.get().getPlaylist());

            // Two of the managers keep their list through setCurrentPlaylist and
            // getCurrentPlaylist, and the other two through setLoadedPlaylist and
            // getLoadedPlaylist.
            Radio94275_PlaylistManager.setCurrentPlaylist(playing(player.get(), "Radio94275"));
            expand("Radio94275", Radio94275_PlaylistManager.class);
            assertEquals(5, player.get().getPlaylist().size());
            assertSame(Radio94275_PlaylistManager.getCurrentPlaylist(), player.get().getPlaylist());

            Radio94296_PlaylistManager.setCurrentPlaylist(playing(player.get(), "Radio94296"));
            expand("Radio94296", Radio94296_PlaylistManager.class);
            assertEquals(5, player.get().getPlaylist().size());
            assertSame(Radio94296_PlaylistManager.getCurrentPlaylist(), player.get().getPlaylist());

            Radio94300_PlaylistManager.setLoadedPlaylist(playing(player.get(), "Radio94300"));
            expand("Radio94300", Radio94300_PlaylistManager.class);
            assertEquals(5, player.get().getPlaylist().size());
            assertSame(Radio94300_PlaylistManager.getLoadedPlaylist(), player.get().getPlaylist());
        } finally {
            // Stopped in finally so the port and the service are released even when an assertion
            // fails.
            station.stop();
            player.destroy();
        }
    }
}
