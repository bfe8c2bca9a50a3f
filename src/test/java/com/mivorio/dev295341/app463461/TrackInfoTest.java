/*
 * Tests two background tasks, with their callbacks collected into one shared list.
 * MetadataFetchTask reads a stream's status from a local station server started on a free port.
 * AssetInfoTask reads tags of a bundled audio asset through Robolectric's shadow
 * MediaMetadataRetriever. Results reach the callbacks on the main looper, so awaitResults idles
 * that looper while it polls.
 */
package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import station.StandInStation;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds results in the order they arrive: AudioResource objects, url-plus-code strings from
     * errors, MediaMetadata objects, or nulls.
     */
    private final List<Object> results = new ArrayList<>();
    private StandInStation station;
    private String base;

    private final MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
        @Override
        public void onTrackInfo(AudioResource resource) {
            results.add(resource);
        }

        @Override
        public void onError(String url, int code) {
            // For example, a failed fetch of base + /web/stream with code -3 adds that URL, a
            // space and -3.
            results.add(url + " " + code);
        }
    };

    /** A station whose only track is named with commas, so its song title holds them. */
    private void startStation() throws Exception {
        File folder = Files.createTempDirectory("station").toFile();
        // The expected song title keeps both commas, so the test checks that the title survives
        // with them.
        Files.copy(new File("stubs/station/files/tone.wav").toPath(), new File(folder, "Tone, live, loud.wav").toPath());
        int port;
        // Port 0 lets the system pick a free port; the socket is closed so the station can bind
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        station = new StandInStation(port, folder);
        station.start();
        base = "http://127.0.0.1:" + port;
    }

    @After
    public void stopStation() {
        // Null when the test never started a station, as in the asset test.
        if (station != null) {
            station.stop();
        }
    }

    private void awaitResults(int count) throws InterruptedException {
        // Waits at most about 10 seconds (1000 rounds of 10 ms) and idles the main looper each
        // round so posted callbacks run.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the exact count, so extra results fail as well as missing ones.
        assertEquals(count, results.size());
    }

    @Test
    public void streamStatusLineGivesSongTitleListenersAndBitrate() throws Exception {
        startStation();
        InputStream listener = new URL(base + "/stream").openStream();
        // Reading a byte keeps one listener connected while the status is fetched, so the listener
        // counts below are 1.
        listener.read();
        new MetadataFetchTask(callback).execute(base + "/stream");
        awaitResults(1);
        listener.close();
        AudioResource resource = (AudioResource) results.get(0);
        assertEquals("Tone, live, loud", resource.getSongTitle());
        assertEquals(1, resource.status);
        assertEquals(1, resource.currentListeners);
        assertEquals(1, resource.peakListeners);
        assertEquals(32, resource.maxListeners);
        assertEquals(1, resource.uniqueListeners);
        assertEquals(64, resource.bitrate);
    }

    @Test
    public void webPageInsteadOfStatusLineReportsTheStreamAsBad() throws Exception {
        startStation();
        // The status page beside /web/stream is /web/7.html, an ordinary web page.
        new MetadataFetchTask(callback).execute(base + "/web/stream");
        // Two callbacks arrive: onError with -3, then onTrackInfo with null, because only
        // onTrackInfo can add a null.
        awaitResults(2);
        assertEquals(base + "/web/stream -3", results.get(0));
        assertNull(results.get(1));
    }

    @Test
    public void assetTrackYieldsArtistAlbumAndYearOrNothingWhenUnreadable() throws Exception {
        String path = "Radio94269/radio_playlist_463461_295341_94269/tone.wav";
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        // The shadow returns metadata keyed by data source, so the source is built from the same
        // descriptor, offset and length that are passed to the task.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // A separate descriptor, so the exception is registered for this source and not the first
        // one.
        AssetFileDescriptor broken = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(),
                broken.getStartOffset(), broken.getLength()), new IllegalArgumentException("not audio"));
        MetadataCallback metadataCallback = new MetadataCallback() {
            @Override
            public void onMetadata(MediaMetadata metadata) {
                results.add(metadata);
            }
        };
        new AssetInfoTask(metadataCallback).execute(asset);
        awaitResults(1);
        // The tasks run one after the other, so index 0 belongs to the readable asset and index 1
        // to the broken one.
        new AssetInfoTask(metadataCallback).execute(broken);
        awaitResults(2);
        MediaMetadata metadata = (MediaMetadata) results.get(0);
        assertEquals("The Band", metadata.artist);
        assertEquals("Tones", metadata.album);
        assertEquals("1999", metadata.year);
        assertNull(results.get(1));
    }
}
