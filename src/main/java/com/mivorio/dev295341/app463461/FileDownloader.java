/*
 * An IntentService that downloads one URI per queued intent to a file or directory and reports
 * each stage as local broadcasts that carry the request's extras: DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR and CANCELLED. onHandleIntent runs on the worker thread and calls
 * downloadFile, which opens the connection through HttpHelper and streams through a
 * ProgressListener. Cancels arrive in onStartCommand on the main thread before queuing and set the
 * volatile cancelled flags on the service and on the current listener. onProgress returns that
 * flag to the transfer. currentUri and timestamp identify the running download so cancel requests
 * can be matched against it.
 */
package com.mivorio.dev295341.app463461;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Created in onCreate; every broadcast goes through it, so it exists before any intent is
     * handled.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by cancels and onDestroy and read on the worker, hence volatile;
     * reset at the start of each download.
     */
    private volatile boolean cancelled;
    /**
     * FROM_URI of the download being handled; cancel requests are matched against it.
     */
    private volatile String currentUri;
    /**
     * TIMESTAMP extra of the running request, 0 when absent; cancels stamped older than it are
     * ignored.
     */
    private volatile long timestamp;
    /**
     * Listener of the latest download, reached from the main thread so a cancel can flag it.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or null when a URI or path is null or an IOException
     * occurs. An existing target is skipped unless overwrite is set, and a Wi-Fi lock is held for
     * the transfer.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> invalidMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri != null && toPath != null) {
            final File toFile = new File(toPath);
            File targetFile;
            if (!toFile.isDirectory()) {
                targetFile = toFile;
            } else {
                // Example: a URI ending in /files/song.mp3 with directory d as toPath gives
                // d/song.mp3.
                final String guessFileName = URLUtil.guessFileName(fromUri, null, null);
                if (guessFileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                targetFile = new File(toFile, guessFileName);
            }
            if (!overwrite && targetFile.exists()) {
                // An existing file counts as downloaded, so the caller still broadcasts DOWNLOADED
                // for it, with no DOWNLOADING before.
                return targetFile;
            }
            // Non-reference-counted, so a single release in finally
            // undoes the acquire no matter how often it ran.
            final WifiManager.WifiLock lock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            downloadFailed:
            {
                try {
                    if (lock != null) {
                        lock.setReferenceCounted(false);
                        try {
                            // If acquire throws UnsupportedOperationException, the download goes
                            // on without the lock.
                            lock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }
                    try {
                        final String absolutePath = targetFile.getAbsolutePath();
                        final Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev295341.app463461.FileDownloader.broadcast.DOWNLOADING");
                        intent.addCategory("android.intent.category.DEFAULT");
                        if (sourceIntent != null) {
                            intent.putExtras(sourceIntent.getExtras());
                        }
                        intent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev295341.app463461.extra.TO_PATH", absolutePath);
                        this.broadcastManager.sendBroadcast(intent);
                        // Storing the listener in the field lets onStartCommand and onDestroy flag
                        // this download; the local copy keeps saveToFile on this one listener.
                        this.progressListener = new ProgressListener(fromUri, new Intent(sourceIntent));
                        final ProgressListener listener = this.progressListener;
                        if (fromUri == null) {
                            throw new IllegalArgumentException("spec cannot be null");
                        }
                        final HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                        // A null connection skips the save but still returns targetFile as a
                        // success.
                        if (connection != null) {
                            if (invalidMimeTypes != null && HttpHelper.hasContentTypeIn(connection, invalidMimeTypes)) {
                                // Thrown as an IOException so it takes the same ERROR path as a
                                // network failure.
                                throw new FileNotFoundException("Unacceptable content-type.");
                            }
                            HttpHelper.saveToFile(connection, targetFile, listener);
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A transfer that fails after its cancel was reported is not reported again.
                        if (!this.cancelled) {
                            this.sendError(fromUri, ex.getMessage(), sourceIntent);
                        }
                        // Leaves the labeled block, so the method returns null once finally has
                        // released the lock.
                        break downloadFailed;
                    }
                    return targetFile;
                } finally {
                    // isHeld covers the case where acquire threw before the lock was taken.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Broadcasts CANCELLED with the source intent's extras and the URI; called from onStartCommand
     * on the main thread.
     */
    private void sendCancelled(String fromUri, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app463461.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts ERROR with the source extras, the URI and the message, which is null when the
     * exception carried none.
     */
    private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev295341.app463461.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev295341.app463461.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any live listener, so onProgress returns true from then on.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL is done in onStartCommand; queued after the download it ends, it is no request.
        if ("com.mivorio.dev295341.app463461.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // A cancel of the download before this one does not carry over to this one.
        this.cancelled = false;
        // Set before downloadFile runs, so a cancel on the main thread can match this URI.
        this.currentUri = intent.getStringExtra("com.mivorio.dev295341.app463461.extra.FROM_URI");
        // 0 when absent, which turns off the age check in onStartCommand.
        this.timestamp = intent.getLongExtra("com.mivorio.dev295341.app463461.extra.TIMESTAMP", 0);
        final String fromUri = this.currentUri;
        final String toPath = intent.getStringExtra("com.mivorio.dev295341.app463461.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev295341.app463461.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev295341.app463461.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so a request without the extra always downloads again.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev295341.app463461.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            // A missing URI or path yields only an ERROR; DOWNLOADING is never sent.
            this.sendError(this.currentUri, this.getString(R.string.error_invalid_parameters), intent);
        } else {
            final File file = this.downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a cancelled download, reported
            // CANCELLED by the cancel itself, never reports DOWNLOADED even if a file came back.
            if (!this.cancelled && file != null) {
                // Equals fromUri, since only this worker thread writes currentUri.
                final String uri = this.currentUri;
                final String absolutePath = file.getAbsolutePath();
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev295341.app463461.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", uri);
                broadcast.putExtra("com.mivorio.dev295341.app463461.extra.TO_PATH", absolutePath);
                this.broadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // rather than after the download it targets.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev295341.app463461.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev295341.app463461.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.mivorio.dev295341.app463461.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                boolean notOlder = true;
                // Example: a cancel stamped 100 against a download stamped 200 is ignored; either
                // stamp being 0 skips the check.
                if (cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp) {
                    notOlder = false;
                }
                // A null FROM_URI cancels whatever is running. An empty string cancels nothing.
                // Otherwise it must match the current URI and not be older.
                // Only the running transfer stops, reported CANCELLED here; the worker then goes on
                // with the downloads queued behind it.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.currentUri) && notOlder)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    this.sendCancelled(this.currentUri, intent);
                }
            }
        }
        // Every intent is passed on, so the CANCEL is queued too and dropped in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpHelper's download callbacks into PROGRESS broadcasts and carries a per-download
     * cancel flag that onProgress hands back.
     */
    private final class ProgressListener implements HttpHelper.DownloadCallback {
        volatile boolean cancelled;
        private Intent intent;
        /**
         * Zero until setTotalBytes is called.
         */
        private long totalBytes;
        private String uri;

        ProgressListener(final String uri, final Intent intent) {
            this.uri = uri;
            this.intent = intent;
        }

        // 5% of the total size, but at least 2 MB
        @Override
        public final int getBufferSize() {
            // Example: 100 MB total gives 5 MB; 10 MB gives 512 KB, so the 2 MB floor wins; a
            // total of 0 or below also gives 2 MB.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(final long bytes) {
            // Once cancelled, no further PROGRESS is sent and true is returned on every call.
            if (!this.cancelled) {
                final String uri = this.uri;
                final long totalBytes = this.totalBytes;
                final Intent sourceIntent = this.intent;
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev295341.app463461.FileDownloader.broadcast.PROGRESS");
                intent.addCategory("android.intent.category.DEFAULT");
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev295341.app463461.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev295341.app463461.extra.PROGRESS_BYTES", bytes);
                intent.putExtra("com.mivorio.dev295341.app463461.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
