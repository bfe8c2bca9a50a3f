package com.mivorio.dev295341.app463461;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file was missing or could not
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Without a callback the result is dropped.
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
