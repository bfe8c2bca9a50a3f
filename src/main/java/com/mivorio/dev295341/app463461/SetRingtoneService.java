/*
 * Runs each request on the IntentService's worker thread, reading the track, the sound kind and
 * the asset folder from the intent. Live streams and unmounted storage are refused with an error
 * broadcast. The audio is then copied and registered in the MediaStore, and once a content URI
 * exists it becomes the system default for that kind.
 */
package com.mivorio.dev295341.app463461;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers it in the
 * MediaStore as that kind of sound and makes it the default one. Broadcasts RINGTONE_SET, or ERROR with
 * the reason in extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extras that are read and of the broadcast actions that are sent.
     */
    private static final String PREFIX = "com.mivorio.dev295341.app463461.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, and any value other than notification or
        // alarm takes the default branch, so it is set as the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String folder;
        String flag;
        int typeName;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                folder = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                folder = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                typeName = R.string.alarm_sound;
                break;
            default:
                folder = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                typeName = R.string.ringtone;
                break;
        }
        if (item.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, getString(typeName)));
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, getString(typeName)));
            return;
        }
        // The name is the URL's last path segment, so a url of "tracks/song.mp3" gives "song.mp3".
        // That name is used as the display name and as the title when there is none, and its
        // extension drives the MIME type guess.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try {
            InputStream in = openAudio(item, audioFolder);
            try {
                // From Android 10 the row is inserted first with RELATIVE_PATH and the bytes are
                // written through its content URI. Older versions write the file directly and then
                // insert a row whose DATA column points at it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null URI skips the copy; the check after the finally turns it into an
                    // error.
                    if (uri != null) {
                        copy(in, resolver.openOutputStream(uri));
                    }
                } else {
                    File directory = Environment.getExternalStoragePublicDirectory(folder);
                    // If the folder still does not exist, the FileOutputStream below throws an
                    // IOException, which the catch reports.
                    directory.mkdirs();
                    File file = new File(directory, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                // The source is closed whichever branch ran, even when the copy throws; copy
                // closes the destination itself.
                in.close();
            }
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
        } catch (IOException e) {
            sendError(e.toString());
            return;
        }
        // Reached only with a non-null URI, so the default is set before success is broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        send(new Intent(PREFIX + "RINGTONE_SET"));
    }

    /** The track's audio: an asset under the playlist's folder, or the file at its web address. */
    private InputStream openAudio(AudioItem item, String audioFolder) throws IOException {
        // With a folder given, folder "audio" and url "a.mp3" open the asset "audio/a.mp3";
        // without one, the url is the asset path.
        if (item.isAsset()) {
            String path = audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.url : item.url;
            return getAssets().open(path);
        }
        // getInputStream throws on timeouts and error statuses, and the caller broadcasts them as
        // errors.
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection.getInputStream();
    }

    /**
     * Always closes the output, so the MediaStore or file stream is released even when a read or
     * write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private void sendError(String message) {
        Intent intent = new Intent(PREFIX + "ERROR");
        intent.putExtra("com.mivorio.dev295341.app463461.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
