package com.mivorio.dev295341.app463461;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under a file name (AudioCacheService.getCacheMap) to that file in
 * the app's files folder, and answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev295341.app463461.extra.FILENAME";

    private static final String SAVER_SAVED =
        "com.mivorio.dev295341.app463461.AudioCacheSaver.broadcast.SAVED";

    private static final String SAVER_ERROR =
        "com.mivorio.dev295341.app463461.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no map registered under the name, the answer is ERROR and the file is left as it
        // is.
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action = SAVER_ERROR;
        if (map != null) {
            try {
                save(this, fileName, map);
                action = SAVER_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Writes beside the file first, so a failed write leaves the old file whole. */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // For example, cache.dat is written as cache.dat.part and then renamed over cache.dat.
        File part = new File(file.getPath() + ".part");
        // The stream is flushed and closed before the rename, so the renamed file is complete.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part)))) {
            map.write(out);
        }
        // renameTo returns false rather than throwing. The partial file is removed and the failure
        // becomes an IOException, so callers answer ERROR.
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** The notification of the cache-file services, on the audio cache channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
