/*
 * Runs SetRingtoneService synchronously through onHandleIntent and checks the broadcasts it sends,
 * the default sound URI it sets, and the media-store row and bytes it writes. Before each test,
 * external storage is marked mounted and the RINGTONE_SET and ERROR broadcasts are collected into
 * a list. setAs builds the track, folder and sound-type extras, runs the service, then idles the
 * main looper so posted work finishes before the assertions.
 */
package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extras and its broadcast actions.
     */
    private static final String P = "com.mivorio.dev295341.app463461.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Collects intents broadcast with either action, in the order they are sent.
        broadcasts = AppHost.broadcasts(intent -> intent, P, "RINGTONE_SET", "ERROR");
    }

    /** Runs the service on the intent a radio screen sends for this track and sound type. */
    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Radio94269/radio_playlist_463461_295341_94269");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idles the main looper so any broadcast or work the service posted has run before the
        // assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The shadow resolver numbers inserted rows from 1, so the service's first insert into
        // external audio is expected at the URI ending in /1.
        Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // Bytes the service writes to that URI are captured here so they can be compared with the
        // source file.
        resolver.registerOutputStream(expected, copied);
        AudioItem item = new AudioItem();
        item.title = "Tone";
        // The url is a file name resolved against the AUDIO_FOLDER that setAs supplies.
        item.url = "tone.wav";
        setAs(item, RingtoneManager.TYPE_RINGTONE);

        assertEquals(P + "RINGTONE_SET", broadcasts.get(0).getAction());
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // The inserted row places the file under the ringtones directory and flags it as a
        // ringtone.
        assertEquals(Environment.DIRECTORY_RINGTONES, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertArrayEquals(Files.readAllBytes(new File("stubs/station/files/tone.wav").toPath()), copied.toByteArray());
    }

    @Test
    public void liveStreamOrMissingStorageEndsInError() {
        AudioItem stream = new AudioItem();
        stream.url = "http://127.0.0.1:8642/stream";
        stream.type = AudioItem.TrackType.LIVE_STREAM;
        // A live stream is refused before storage is checked; the message names the alarm sound
        // type.
        setAs(stream, RingtoneManager.TYPE_ALARM);
        // Storage is removed only before the second call, so that call fails for lack of storage,
        // not because of the track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AudioItem asset = new AudioItem();
        asset.url = "tone.wav";
        setAs(asset, RingtoneManager.TYPE_NOTIFICATION);

        // Exactly two broadcasts, both errors, so neither call sent RINGTONE_SET.
        assertEquals(2, broadcasts.size());
        assertEquals(P + "ERROR", broadcasts.get(0).getAction());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                broadcasts.get(0).getStringExtra("com.mivorio.dev295341.app463461.extra.ERROR_MESSAGE"));
        assertEquals(P + "ERROR", broadcasts.get(1).getAction());
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                broadcasts.get(1).getStringExtra("com.mivorio.dev295341.app463461.extra.ERROR_MESSAGE"));
        // Neither failure left a default sound URI set for its type.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
