package com.mivorio.dev295341.app463461;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: marks the
 * URL's entry downloaded and cached, saves the file, and answers SAVED (or ERROR) with the request's
 * extras, among them KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
        "com.mivorio.dev295341.app463461.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME =
        "com.mivorio.dev295341.app463461.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_KEY =
        "com.mivorio.dev295341.app463461.extra.KEY";

    private static final String EXTRA_PATH =
        "com.mivorio.dev295341.app463461.extra.PATH";

    private static final String UPDATER_SAVED =
        "com.mivorio.dev295341.app463461.AudioCacheUpdater.broadcast.SAVED";

    private static final String UPDATER_ERROR =
        "com.mivorio.dev295341.app463461.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action gets no reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String fromURL = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        try {
            // The map in use for that file, if any, else the file's own content.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A cache file that does not exist yet starts as an empty map, and the save
                    // below creates it.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last name is kept, because getFilePath joins it to the cache folder. For
            // example, .../audio_cache/ab12_a.mp3 is stored as ab12_a.mp3.
            map.setFileName(fromURL, new File(path).getName());
            map.setInCache(fromURL, true);
            // The state goes last, so a status callback sees the file name and cached flag already
            // set.
            map.setState(fromURL, CacheItem.CacheState.DOWNLOADED);
            // When the map is the one in use, this writes all of its current entries, not just
            // this one.
            AudioCacheSaver.save(this, fileName, map);
            action = UPDATER_SAVED;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = UPDATER_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, so the receiver gets KEY, PATH and the autoplay extras.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
