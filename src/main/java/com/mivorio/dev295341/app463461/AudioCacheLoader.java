package com.mivorio.dev295341.app463461;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files folder into a map, registers it under the file name
 * (AudioCacheService.registerCacheMap) and answers LOADED, FILE_NOT_FOUND or ERROR, with the file
 * name and the merge-and-delete flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev295341.app463461.extra.FILENAME";

    private static final String EXTRA_MERGE_AND_DELETE =
        "com.mivorio.dev295341.app463461.extra.MERGE_AND_DELETE";

    private static final String LOADER_LOADED =
        "com.mivorio.dev295341.app463461.AudioCacheLoader.broadcast.LOADED";

    private static final String LOADER_FILE_NOT_FOUND =
        "com.mivorio.dev295341.app463461.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String LOADER_ERROR =
        "com.mivorio.dev295341.app463461.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Runs on the IntentService worker thread, one request at a time. A missing file answers
     * FILE_NOT_FOUND, not ERROR. An IllegalArgumentException comes from a state name in the file
     * that the enum lacks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // Registered before LOADED, which makes the service look the map up by name.
            AudioCacheService.registerCacheMap(fileName, load(this, fileName));
            action = LOADER_LOADED;
        } catch (FileNotFoundException e) {
            action = LOADER_FILE_NOT_FOUND;
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = LOADER_ERROR;
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // The flag is sent back unchanged, or false when the request had none.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The map gets no delete callback. A file that does not exist throws FileNotFoundException,
     * and the stream is closed even when reading fails.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(fileName))))) {
            map.read(in);
        }
        return map;
    }
}
