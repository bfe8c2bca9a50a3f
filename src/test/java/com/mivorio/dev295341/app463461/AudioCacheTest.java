/*
 * Checks AudioCacheService end to end: each test hands it intents through onStartCommand, lets
 * AppHost.run deliver posted work and the services it starts, and then reads the cache's state,
 * files and local broadcasts. Downloads go to StandInStation on loopback, which the class rule
 * keeps running for the whole class. setUp resets the named cache maps and registers the broadcast
 * receiver before building the service, so no early broadcast is missed. The service is built on
 * its own, not bound through AppHost, so intents for AudioService end up in host.otherStarts.
 */
package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.mivorio.dev295341.app463461.CacheItem.CacheState;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import station.StandInStation;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev295341.app463461.";
    /**
     * The class rule starts the station on DEFAULT_PORT before any test, so every URL built from
     * BASE is served locally.
     */
    private static final String BASE = "http://127.0.0.1:" + StandInStation.DEFAULT_PORT;
    private static final String TONE = BASE + "/files/tone.wav";

    @ClassRule
    public static final ExternalResource STATION = AppHost.station();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Filled in the order the broadcasts arrive; statuses() and last() depend on that order.
     */
    private List<Intent> broadcasts;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // Registers null for every cache file name these tests touch, so no test starts with a map
        // held from an earlier one.
        for (String name : new String[] {"audio_cache.dat", "Radio94269_cache.dat", "Radio94300_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        broadcasts = AppHost.broadcasts(intent -> intent, P + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED");
        // Built directly rather than through host.bindServices, so host.cache stays null and
        // AppHost.start does not route intents back to this instance.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void downloadFetchesTheFileShowsProgressAndThenPlaysIt() {
        // Passed as the autoplay intent; once the file is downloaded the cache starts it, and
        // since the host holds no player it lands in host.otherStarts.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), 0);
        cache.onStartCommand(download(TONE).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // The foreground notification is already up inside onStartCommand, before run() does any
        // work.
        assertEquals(AudioCacheService.NOTIFICATION_CHANNEL_ID,
                shadowOf(cache).getLastForegroundNotification().getChannelId());
        assertEquals(app.getString(R.string.status_downloading), shadowOf(cache).getLastForegroundNotification()
                .extras.getString("android.title"));
        run();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TONE));
        File file = new File(cache.getFilePath(TONE));
        // The cached file must have the full length of the file the station serves.
        assertEquals(new File("stubs/station/files/tone.wav").length(), file.length());
        assertTrue(cache.isInCache(TONE));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(P + "audio.action.PLAY", host.otherStarts.get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aUrlAlreadyInTheCacheIsNotDownloadedAgain() {
        downloadTone();
        cache.onStartCommand(download(TONE), 0, 2);
        // Nothing is started for a URL already cached, so no downloader intent is queued.
        assertNull(shadowOf(app).getNextStartedService());
        run();
        assertEquals(cache.getFilePath(TONE), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheState.READY, cache.getItem(TONE).state);
    }

    @Test
    public void noDownloadStartedLeavesTheServiceOutOfTheForeground() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network startDownload returns false and must not put the service in the
        // foreground; the network is restored for the rest of the test.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.startDownload(TONE, false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        downloadTone();
        cache.onStartCommand(download(TONE), 0, 2);
        run();
        assertEquals(cache.getFilePath(TONE), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aWebPageInsteadOfAudioEndsInError() {
        // A path the test name marks as a web page; the failure must leave no file, no DOWNLOADED
        // broadcast and an error naming the content-type.
        String url = BASE + "/web/tone.wav";
        cache.onStartCommand(download(url), 0, 1);
        run();
        assertEquals(CacheState.ERROR, cache.getItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.isInCache(url));
        assertNull(last("DOWNLOADED"));
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("content-type"));
    }

    @Test
    public void cancellingTheRunningDownloadEndsItWithoutAFile() throws Exception {
        String url = BASE + "/stream";
        cache.onStartCommand(download(url), 0, 1);
        Intent fetch = shadowOf(app).getNextStartedService();
        // FileDownloader is driven by hand instead of by run(), so the test can act while the
        // transfer is still open.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, fetch)
                .create().startCommand(0, 1);
        // Polls at most 100 times, 100 ms apart, idling the main looper each time so the
        // downloader's broadcasts reach the cache.
        for (int i = 0; i < 100 && cache.getItem(url).state != CacheState.DOWNLOADING; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheState.DOWNLOADING, cache.getItem(url).state);
        cache.cancelDownload(url);
        // cancelDownload started another intent for the downloader; it is handed over as start id
        // 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // mServiceLooper is the worker looper of the IntentService; idling it lets the queued work
        // finish before the checks.
        Looper worker = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        shadowOf(worker).idle();
        run();
        assertEquals(CacheState.CANCELLED, cache.getItem(url).state);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url));
        assertNull(last("DOWNLOADED"));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadQueuedBehindACancelledStuckOneStillRunsInTheForeground() throws Exception {
        // Records, at each DOWNLOADING broadcast, whether the cache had already left the
        // foreground; both downloads must start while it is still there.
        List<Boolean> stoppedAtStart = AppHost.broadcasts(intent -> shadowOf(cache).isForegroundStopped(),
                P + "FileDownloader.broadcast.", "DOWNLOADING");
        // A socket with backlog 1 that never accepts, so a request to it gets no answer and stays
        // in DOWNLOADING.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String url = "http://127.0.0.1:" + silent.getLocalPort() + "/files/stuck.wav";
        cache.onStartCommand(download(url), 0, 1);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 100 && cache.getItem(url).state != CacheState.DOWNLOADING; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A second download queued behind the stuck one before the stuck one is cancelled.
        cache.onStartCommand(download(TONE), 0, 2);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        cache.cancelDownload(url);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        // TONE is still queued, so the downloader must not stop itself after the cancel.
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        silent.close(); // the stuck transfer now fails
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        run();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(url));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(TONE));
        assertTrue(new File(cache.getFilePath(TONE)).exists());
        assertEquals(Arrays.asList(false, false), stoppedAtStart);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndReportsOneThatIsGone() {
        downloadTone();
        String path = cache.getFilePath(TONE);
        cache.onStartCommand(delete(TONE), 0, 2);
        run();
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(TONE));
        assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));

        // Second half: the file is removed from disk after DELETE is queued but before it runs,
        // which must produce the unable_to_delete_file error with the path.
        downloadTone();
        cache.onStartCommand(delete(TONE), 0, 3);
        new File(path).delete();
        run();
        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void theCacheMapIsSavedAndLoadedBackAndAnOldScreenFileIsMergedAndDeleted() {
        // A map built by hand that records TONE as cached and DOWNLOADED under the file name
        // old.wav.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(TONE, "old.wav");
        old.setInCache(TONE, true);
        old.setState(TONE, CacheState.DOWNLOADED);
        AudioCacheService.registerCacheMap("Radio94269_cache.dat", old);
        // AudioCacheSaver run through host.start saves the registered map under that name;
        // unregistering it afterwards makes loadAndMerge read it back from the file.
        host.start(new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "Radio94269_cache.dat"));
        AudioCacheService.registerCacheMap("Radio94269_cache.dat", null);

        // what a screen does once bound to the service
        cache.setCurrentFile("audio_cache.dat");
        // Merges the old file into the current map; the file is expected to be deleted afterwards.
        cache.loadAndMerge("Radio94269_cache.dat");
        run();
        assertEquals("Radio94269_cache.dat", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isInCache(TONE));
        assertFalse(app.getFileStreamPath("Radio94269_cache.dat").exists());
        cache.setState(BASE + "/files/other.wav", CacheState.PAUSED);
        // onDestroy is expected to save the current map, including the PAUSED entry; run() lets
        // that finish.
        cache.onDestroy();
        run();

        // Dropping the registration makes the next service read audio_cache.dat from the file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("audio_cache.dat");
        run();
        CacheItem item = next.getItem(TONE);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // The stored name old.wav is resolved against the directory of the newly loaded map.
        assertEquals(new File(next.cacheMap.getDirectory(), "old.wav").getPath(),
                next.getFilePath(TONE));
        assertEquals(CacheState.PAUSED, next.getItem(BASE + "/files/other.wav").state);
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() {
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), 0);
        cache.setCurrentFile("Radio94300_cache.dat");
        run();
        cache.onStartCommand(download(TONE).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play), 0, 1);
        Intent fetch = shadowOf(app).getNextStartedService();
        // The current file changes after the download is queued but before the downloader runs;
        // the result must still be recorded in the Radio94300 map.
        cache.setCurrentFile("audio_cache.dat");
        host.start(fetch);
        run();
        assertFalse(cache.isInCache(TONE));
        AudioCacheMap other = AudioCacheService.getCacheMap("Radio94300_cache.dat");
        assertTrue(other.isInCache(TONE));
        assertEquals(CacheState.DOWNLOADED, other.getState(TONE));
        assertTrue(new File(other.getFilePath(TONE)).exists());
        assertEquals(P + "audio.action.PLAY", host.otherStarts.get(0).getAction());
        assertEquals(other.getFilePath(TONE), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    private Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    private Intent delete(String url) {
        return new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    /**
     * Uses start id 1, so callers that start the cache again pass 2 or higher.
     */
    private void downloadTone() {
        cache.onStartCommand(download(TONE), 0, 1);
        run();
        assertTrue(new File(cache.getFilePath(TONE)).exists());
    }

    private void run() {
        host.run();
    }

    /**
     * The STATUS extras of the broadcasts whose FILE extra is this URL, in arrival order, such as
     * QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String url) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (url.equals(intent.getStringExtra(P + "extra.FILE"))) {
                states.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return states;
    }

    /**
     * The latest broadcast with this action name, or null when none came.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }
}
