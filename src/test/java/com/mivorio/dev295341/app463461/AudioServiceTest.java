/*
 * Runs AudioService under Robolectric, where the media player shadow gives every source a length
 * of TRACK_MS and prepares it at once. Each broadcast the service sends is recorded as a short
 * string: the action suffix followed by one extra. setUp binds the cache service, creates the
 * player with a START intent, takes the service object from its binder and hands it the Radio94269
 * playlist. Tests then issue commands through send, which runs the command and drains the main
 * looper, so posted state changes and broadcasts have happened before any check. taken empties the
 * record, so each assertion sees only the broadcasts of the most recent steps.
 */
package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the service's action, extra and broadcast names.
     */
    private static final String P = "com.mivorio.dev295341.app463461.";
    private static final String PLAY = P + "audio.action.PLAY";
    /**
     * Length the shadow reports for every source. Idling the looper this long plays a track to its
     * end.
     */
    private static final int TRACK_MS = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<String> broadcasts;
    /**
     * Every shadow player created, in creation order. The error test uses the last one, which is
     * the player of the current track.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // every track lasts 10 s and is prepared at once, unless a test says otherwise
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Each broadcast becomes "SUFFIX value". The suffix is the action after its last dot. The
        // value is the first present of STATE, NOW_PLAYING_TEXT and ERROR_MESSAGE, and
        // SEEK_POSITION overrides all of them. For example, a position broadcast at 1000 ms
        // becomes "POSITION_CHANGED 1000".
        broadcasts = AppHost.broadcasts(intent -> {
            String value = intent.getStringExtra(P + "extra.STATE");
            for (String extra : new String[] {"NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                value = value != null ? value : intent.getStringExtra(P + "extra." + extra);
            }
            if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                value = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -2));
            }
            return intent.getAction().replaceFirst(".*\\.", "") + (value != null ? " " + value : "");
        }, P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR", "POSITION_CHANGED");

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Radio94269_track_files,
                R.array.Radio94269_track_titles, R.array.Radio94269_track_descriptions, R.array.Radio94269_track_types);
        // The id is the Radio94269 screen's class name; the notification test expects the reopen
        // intent to target exactly that class.
        builder.storageFolder = "Radio94269/radio_playlist_463461_295341_94269";
        builder.id = P + "Radio94269";
        playlist = builder.build();
        // Clears the manager's static list so a list left by another test is not handed on.
        Radio94269_PlaylistManager.setLoadedPlaylist(null);

        // the player binds the cache; a screen binds the player with START, then hands it its playlist
        AppHost.bind("AudioCache.action.START", AudioCacheService.class);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).clearStartedServices(); // Robolectric counts the player's bind of the cache as a start
        // The binder exposes the service through serviceRef, so tests can call its methods
        // directly alongside the intents.
        service = ((LocalBinder<AudioService>) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(Intent intent) {
        // Each command gets a fresh, increasing start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Drains the main looper so the work the command posts, including its broadcasts, is done
        // before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int trackIndex) {
        send(new Intent(P + "audio.action." + action, null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 3));
    }

    /**
     * Returns the broadcasts recorded since the last call and empties the record.
     */
    private List<String> taken() {
        List<String> taken = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return taken;
    }

    private void playToTheEnd() {
        // Moving the clock by one track length lets the shadow complete the track, so the
        // service's end-of-track handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
    }

    /**
     * Current index and playback state, for example "4 Playing".
     */
    private String now() {
        return service.getPlaylist().getCurrentIndex() + " " + service.getPlaybackState();
    }

    @Test
    public void playsPausesResumesAndStopsATrackAndSaysSo() {
        send("PLAY", 0);
        // Preparing comes first, then the track change and its title. Because the shadow prepares
        // at once, Playing and the first position report of 0 follow within the same drain.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Stand-in station",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), taken());
        assertEquals("Stand-in station", service.getNowPlayingText());
        // One second later the service has reported its position again, at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("POSITION_CHANGED 1000"), taken());

        send("PAUSE", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), taken());
        // The paused position stays at the 1000 ms reported before the pause.
        assertEquals(1000, service.getPosition());
        // Playing the same track again resumes it: there is no Preparing or TRACK_CHANGED, and the
        // position picks up at 1000.
        send("PLAY", 0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED 1000"), taken());
        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track"), taken());
        // After STOP the service reports a position of -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatAndShuffleModes() {
        send("PLAY", 4); // the tone in the assets, the last track
        assertEquals("4 Playing", now());
        // From track 4, the last of the five, NEXT wraps to 0 and PREVIOUS wraps back to 4.
        send("NEXT", -1);
        assertEquals("0 Playing", now());
        send("PREVIOUS", -1);
        assertEquals("4 Playing", now());

        // At the end of a track, ONE_TRACK restarts track 4, ALL_TRACKS moves 4 to 0 and then 0 to
        // 1, and OFF stops at the last track while keeping its index.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        assertEquals("4 Playing", now());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        assertEquals("0 Playing", now());
        playToTheEnd();
        assertEquals("1 Playing", now());
        send("PLAY", 4);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playToTheEnd();
        assertEquals("4 Stopped", now());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send("PLAY", 2);
        boolean inOrder = true;
        // inOrder stays true only if every step was last + 1 modulo the size, as in 2, 3, 4, 0.
        // Shuffle must break that at least once in twenty steps, and must never repeat the same
        // track twice in a row.
        for (int step = 0, last = 2; step < 20; step++) {
            send("NEXT", -1);
            int index = playlist.getCurrentIndex();
            assertNotEquals(last, index);
            inOrder &= index == (last + 1) % playlist.size();
            last = index;
        }
        assertFalse(inOrder);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsToPrepareBroadcastsAnErrorNamingIt() {
        // A negative preparation delay leaves preparation unfinished, so track 3 is still
        // preparing when the error is raised by hand.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, -1));
        send("PLAY", 3);
        // Discards the broadcasts sent when playback started.
        taken();
        // Raises the error on the newest player, the one preparing track 3.
        players.get(players.size() - 1).invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        // The service stops, clears its text, and names the failed track by its title in the
        // error.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track",
                "ERROR Unable to play Tone (download)"), taken());
    }

    @Test
    public void theNotificationReopensTheScreenThatOwnsThePlaylist() {
        send("PLAY", 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // While playing, the service is in the foreground with an ongoing notification.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens the class named by the playlist id. The intent is marked
        // as coming from the notification and carries the playing index so that track plays again.
        assertEquals(P + "Radio94269", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
    }

    @Test
    public void aPlayForAListItDoesNotHoldHasTheManagerLoadItFirst() throws Exception {
        // With no list in the player, the PLAY intent carries what is needed to get one: the list
        // id, the manager's action prefix, a title to show, and a pending intent that starts the
        // manager's load of the saved file.
        service.setPlaylist(null);
        Intent play = new Intent(PLAY, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 3)
                .putExtra(P + "extra.PLAYER_TYPE", 3)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Radio94269_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Tone (download)")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                        Radio94269_PlaylistManager.createLoadIntent(app, "Radio94269_playlist.json"), 0));
        // The manager is only created here. Its onHandleIntent is then called by hand on each
        // intent the service starts.
        Radio94269_PlaylistManager manager = Robolectric.buildIntentService(Radio94269_PlaylistManager.class).create().get();

        send(play); // no saved list yet
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // The load fails because nothing has been saved yet, and the player reports an error using
        // the title from the intent.
        assertEquals(Arrays.asList("ERROR Unable to play Tone (download)"), taken());

        // Once the list is saved, the same PLAY starts a LOAD under the manager's prefix. After it
        // runs, the player holds the loaded list and plays track 3 with its title.
        new Playlist.PlaylistLoader(playlist).save(app, "Radio94269_playlist.json");
        send(play);
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Radio94269_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("3 Playing", now());
        assertEquals("Tone (download)", service.getNowPlayingText());
    }
}
