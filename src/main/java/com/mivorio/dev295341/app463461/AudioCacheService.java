/*
 * Keeps the AudioCacheMap for the selected cache file and drives the services that fill and
 * persist it. FileDownloader fetches audio into the cache, AudioCacheSaver and AudioCacheLoader
 * write and read whole maps, and AudioCacheUpdater records a download into a cache file that is
 * not current. Requests arrive as onStartCommand intents or CacheController calls; results return
 * as local broadcasts handled by four inner receivers that onCreate registers and onDestroy
 * unregisters, so onCreate must run before any broadcast is sent. Maps are kept in a static
 * registry keyed by file name, where the saver finds the map to write. Three timestamps decide
 * whether there are unsaved changes, and a running-download count keeps the service in the
 * foreground until the last download reports back.
 */
package com.mivorio.dev295341.app463461;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that keeps the audio cache map for each cache file.
 */

public class AudioCacheService extends Service
    implements CacheController
{
    /**
     * Adds or replaces the map registered under fileName, or removes the entry when map is null; a
     * null or empty name is ignored. The registry is created on first use, so getCacheMap returns
     * null until something has been registered.
     */
    public static void registerCacheMap(
        String fileName, AudioCacheMap map)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (map != null)
                {
                    cacheMaps.put(fileName, map);
                }
                else
                {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name; callers such as switchCache treat null as "load it from disk".
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0) &&
                (cacheMaps != null))
        {
            return (cacheMaps.get(fileName));
        }
        return (null);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new LocalBinder wrapping this instance, so bound clients reach the
        // CacheController methods directly rather than through intents.
        return (new LocalBinder<>(this));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast manager must be set before anything below sends or registers a broadcast;
        // every broadcast helper and receiver in this class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager)(getSystemService(NOTIFICATION_SERVICE));
        // Notification channels exist only from Android O on, so the channel is created just
        // there; below O the builder's channel id is ignored. Low importance with no badge, lights
        // or vibration keeps the download notification quiet, and VISIBILITY_SECRET hides it on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally creates the map already; it is replaced only when it is
        // missing or is the shared EMPTY instance, so that entries written by later calls do not
        // land in a shared placeholder.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
        {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        if (cacheMap != null)
        {
            // The status callback is attached here rather than in the field initializer because
            // statusCallback is declared after cacheMap and is still null when cacheMap is
            // initialized.
            cacheMap.statusCallback = statusCallback;
        }
        // Each receiver is created and registered only when its field is null, so a second
        // onCreate on the same instance cannot register a duplicate. All four filters carry the
        // default category, the same category this class adds to the broadcasts it sends itself.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                DOWNLOADER_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_PROGRESS);
            intentFilter.addAction(DOWNLOADER_CANCELLED);
            intentFilter.addAction(DOWNLOADER_ERROR);
            intentFilter.addCategory(BROADCAST_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(
                    downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                SAVER_SAVED);
            intentFilter.addAction(
                SAVER_CANCELLED);
            intentFilter.addAction(
                SAVER_ERROR);
            intentFilter.addCategory(BROADCAST_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(
                    saverReceiver, intentFilter);
                // An empty savingFile means no save is running, so startSaving accepts the next
                // request for any file name.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                LOADER_LOADED);
            intentFilter.addAction(
                LOADER_FILE_NOT_FOUND);
            intentFilter.addAction(
                LOADER_CANCELLED);
            intentFilter.addAction(
                LOADER_ERROR);
            intentFilter.addCategory(BROADCAST_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(
                    loaderReceiver, intentFilter);
                // An empty loadingFile means no tracked load is running, so loadFile accepts the
                // next file name.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                UPDATER_SAVED);
            intentFilter.addAction(
                UPDATER_CANCELLED);
            intentFilter.addAction(
                UPDATER_ERROR);
            intentFilter.addCategory(BROADCAST_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(
                    updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first so that no broadcast arriving during teardown touches a map that is
        // about to be released.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveCurrent below, so that a save reported as still
            // running does not block this final save through the guard in startSaving.
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of the current file only if a change was stamped after the last completed
        // save. The saver's result broadcast is not handled by this instance, because its receiver
        // has just been unregistered.
        saveCurrent();
        // The map may still be held in the static registry after this service is gone, so its
        // callbacks are detached to stop it calling into a destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
// Allow this to be re-bound.
        return (true);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
// Parse out what the caller wants us to do.  We use the Intent's action for
// this.
        String action = intent.getAction();
        // ACTION_START only makes sure the service exists, which runs onCreate and registers the
        // receivers.
        if (action.equals(ACTION_START))
        {
// Nothing else to do.
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            // With no file name in the intent, the current file is saved. If both are empty, the
            // empty name reaches startSaving, which ignores it.
            String fileName =
                intent.getStringExtra(EXTRA_FILENAME);
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0))
            {
                fileName = currentFile;
            }
            // With EXTRA_ONLY_IF_CHANGED set, the save happens only when hasUnsavedChanges is
            // true; without it the save is forced even when nothing changed.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED,
                    false) || hasUnsavedChanges())
            {
                requestSave(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String fileName =
                intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving. loadFile then ignores an empty name, and also ignores
            // the file that is already loading.
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0))
            {
                fileName = currentFile;
            }
            loadFile(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
// Nothing to do for this action.
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            // A missing play intent arrives as null; startDownload attaches it to the downloader
            // intent only when it is non-null.
            startDownload(
                intent.getStringExtra(EXTRA_FROM_URI),
                intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                (PendingIntent)(intent.getParcelableExtra(
                    EXTRA_AUTOPLAY_INTENT)));
        }
        else if (action.equals(ACTION_DELETE))
        {
            // The returned flag is dropped here; callers of this action learn the result only
            // through the DELETED or ERROR broadcasts.
            deleteCachedFile(intent.getStringExtra(
                EXTRA_FROM_URI));
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed, so the action switch above always gets a real intent from a caller.
        return (START_NOT_STICKY);
    }

    /**
     * Saves only when a change is newer than the last completed save. It is called when the last
     * download finishes and in onDestroy, and relies on startSaving to skip an empty currentFile.
     */
    private void saveCurrent()
    {
        if (hasUnsavedChanges() && (cacheMap != null))
        {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Records in private preferences that fileName has no cache file, under a key such as
     * "notfound_a.cache" for "a.cache", which loadAndMerge checks before starting a merge. apply
     * writes asynchronously, so the flag may reach disk after this returns.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences(
                NAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(NOT_FOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Refuses an empty name, a null map, or the file that is already being saved, so repeated
     * requests for one file collapse into a single running save. A request for a different file
     * proceeds and overwrites savingFile, and only the receiver's match on savingFile decides
     * which result is accepted.
     */
    private void startSaving(String fileName,
        AudioCacheMap map)
    {
        if ((fileName != null) && (fileName.length() > 0) &&
                (map != null) && !fileName.equals(savingFile))
        {
            Intent intent = new Intent(this,
                AudioCacheSaver.class);
// Register the map so the saver can find it by file name.
            registerCacheMap(fileName, map);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFile = fileName;
            // A change made while the save runs is newer than this and stays unsaved.
            saveStartTime = System.currentTimeMillis();
            // On Android O and later a service started this way must call startForeground itself
            // within a short time, which the saver has to do.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The name must not be null, because length() is called on it first. Choosing the current file
     * again does nothing. With no current file yet, the target map absorbs the unnamed map.
     * Otherwise the old map is registered under its own name and saved before the switch.
     */
    @Override
    public void setCurrentFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (cacheMap != null)
            {
// Save the current cache map before switching to another one.
                if (fileName.equals(currentFile))
                {
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0))
                {
                    // Example: currentFile is "" and "a.cache" is chosen; if a map for "a.cache"
                    // is already registered, the entries gathered so far are merged into it, and
                    // otherwise a fresh map is created and loaded from disk.
                    switchCache(fileName, true);
                    return;
                }
                registerCacheMap(currentFile, cacheMap);
                requestSave(currentFile);
            }
            // Also reached when cacheMap is null, in which case nothing is saved and switchCache
            // either adopts the registered map or creates and loads a new one.
            switchCache(fileName, false);
        }
    }

    /**
     * These setters and the getters below forward to the current map and do nothing while it is
     * null, which is the case after onDestroy. Each state change on the map goes through
     * statusCallback, which stamps lastChangeTime.
     */
    @Override
    public void setState(String fromURL, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setState(fromURL, state);
        }
    }

    @Override
    public void setProgress(String fromURL, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(fromURL, progress);
        }
    }

    public void setInCache(String fromURL, boolean inCache)
    {
        if (cacheMap != null)
        {
            cacheMap.setInCache(fromURL, inCache);
        }
    }

    /**
     * A plain queued download: no overwrite, no autoplay and no play intent. The result follows
     * startDownload.
     */
    @Override
    public boolean queueDownload(String fromURL)
    {
        return (startDownload(fromURL, false, false, null));
    }

    /**
     * Returns true when the URL is already pending, is already cached with its file present, or a
     * download was started. It returns false for a null map, an empty URL or no network. A URL
     * marked in cache whose file has vanished falls through to a fresh download.
     */
    public boolean startDownload(String fromURL, boolean overwrite,
        boolean autoPlay, PendingIntent playIntent)
    {
        // A URL already pending is not started twice, so activeDownloads counts it only once.
        if (isPending(fromURL))
        {
            return (true);
        }
        if ((cacheMap != null) && (fromURL != null) && (fromURL.length() > 0))
        {
            if (!overwrite && cacheMap.isInCache(fromURL))
            {
                String toPath = cacheMap.getFilePath(fromURL);
                File file = new File(toPath);
                if (file.exists())
                {
                    // The item is marked READY and listeners get the existing path through
                    // ALREADY_IN_CACHE instead of a download broadcast; nothing is counted or put
                    // in the foreground.
                    cacheMap.setState(fromURL, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(BROADCAST_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromURL);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(intent);
                    return (true);
                }
            }
            if (NetworkUtils.isAvailable())
            {
                // QUEUED is set before the downloader starts, so cancelDownload can already cancel
                // the item while it waits.
                cacheMap.setState(fromURL, CacheItem.CacheState.QUEUED);
                File directory = new File(cacheMap.getDirectory());
                directory.mkdirs();    // Make sure the cache directory exists.
                // The file name is created and stored on the entry first, so getFilePath on the
                // next lines returns the full destination path.
                String fileName = cacheMap.createFileName(fromURL);
                cacheMap.setFileName(fromURL, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURL);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromURL));
                intent.putExtra(EXTRA_ACCEPT_HEADER,
                    "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The current cache file name travels with the download. The receiver compares it
                // with currentFile to tell whether the result belongs to the map that is current
                // when it arrives, which may differ after a switch.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (playIntent != null)
                {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT,
                        playIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                intent.putStringArrayListExtra(
                    EXTRA_UNACCEPTABLE_MIME_TYPES, types);
                startService(intent);
                addPending(fromURL);
                // Only a download that starts is counted and puts the service in the foreground;
                // its finish, cancel or error broadcast counts it down.
                activeDownloads++;
                // The builder is shared with progress updates, so the content text is reset to
                // clear the file name left by an earlier download. startForeground uses the same
                // id that progress updates later pass to notify.
                Notification notification =
                    getNotificationBuilder().setContentText("").build();
                startForeground(R.id.audio_download_notification, notification);
                return (true);
            }
        }
        return (false);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent to the downloader for cancelling; in any other
     * state the call does nothing. The state change and the count-down happen later, in
     * FileDownloaderReceiver, when the downloader reports CANCELLED.
     */
    @Override
    public void cancelDownload(String fromURL)
    {
        if ((cacheMap != null) && (fromURL != null) &&
                (fromURL.length() > 0))
        {
            CacheItem.CacheState state = cacheMap.getState(fromURL);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL,
                    null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromURL);
                intent.putExtra(EXTRA_TIMESTAMP,
                    System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the request is accepted, not when the file is gone. If the file exists,
     * deletion runs in a FileDeleteTask and its outcome arrives as DELETED or ERROR broadcasts.
     * Returns false for a null map, an empty URL, no network, or a URL not marked in cache.
     */
    @Override
    public boolean deleteCachedFile(final String fromURL)
    {
        if ((cacheMap != null) && (fromURL != null) &&
                (fromURL.length() > 0) && NetworkUtils.isAvailable() &&
                cacheMap.isInCache(fromURL))
        {
            final String path = cacheMap.getFilePath(fromURL);
            if ((path != null) && (path.length() > 0))
            {
                File file = new File(path);
                if (file.exists())
                {
// Delete in the background and report the result.
                    FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.FileDeleteCallback()
                        {
                            @Override
                            public void onDeleted(boolean result)
                            {
                                // Only after a successful delete is the entry marked as not cached
                                // and reset to READY. On failure the entry keeps its cached state
                                // and an error naming the path is broadcast.
                                if (result)
                                {
                                    cacheMap.setInCache(
                                        fromURL, false);
                                    cacheMap.setState(
                                        fromURL,
                                        CacheItem.CacheState.READY);
                                    broadcastDeleted(fromURL, path);
                                }
                                else
                                {
                                    broadcastErrorFor(
                                        fromURL, getString(
                                            R.string.unable_to_delete_file,
                                            path));
                                }
                            }
                        });
                    task.execute(path);
                    return (true);
                }
// The file is already gone; just reset the item's state.
                cacheMap.setInCache(fromURL, false);
                cacheMap.setState(fromURL, CacheItem.CacheState.READY);
            }
            // Also returned when the stored path is null or empty; in that case the entry is left
            // unchanged.
            return (true);
        }
        return (false);
    }

    /**
     * Without a map, an empty item is returned rather than null, so callers can read it without a
     * null check.
     */
    @Override
    public CacheItem getItem(String fromURL)
    {
        if (cacheMap != null)
        {
            return (cacheMap.getItem(fromURL));
        }
        return (CacheItem.empty());
    }

    @Override
    public boolean hasEntry(String fromURL)
    {
        if (cacheMap != null)
        {
            return (cacheMap.hasEntry(fromURL));
        }
        return (false);
    }

    @Override
    public boolean isInCache(String fromURL)
    {
        if (cacheMap != null)
        {
            return (cacheMap.isInCache(fromURL));
        }
        return (false);
    }

    @Override
    public String getFilePath(String fromURL)
    {
        if (cacheMap != null)
        {
            return (cacheMap.getFilePath(fromURL));
        }
        return ("");
    }

    /**
     * loadingFile stays set until the receiver sees LOADED for the current file, a cancel, or an
     * error, so a second request for the same file during that time is dropped. Loading a
     * different file replaces loadingFile, and results for the earlier file are then no longer
     * matched.
     */
    final void loadFile(String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0) &&
                !fileName.equals(loadingFile))
        {
            Intent intent = new Intent(this,
                AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            startService(intent);
            // nextFile holds a file waiting to load after a save; it is cleared once that file is
            // loaded directly, so the saver receiver does not load it a second time.
            if (fileName.equals(nextFile))
            {
                nextFile = "";
            }
        }
    }

    /**
     * Asks the loader to read another cache file with EXTRA_MERGE_AND_DELETE, so the loader
     * receiver merges it with the current map and deletes the file. The name must not be null.
     * Unlike loadFile, loadingFile is not set, so merge loads are neither deduplicated nor tracked
     * for errors.
     */
    public void loadAndMerge(String fileName)
    {
        if (fileName.length() > 0)
        {
// Skip files that are already known not to exist.
            boolean notFound = false;
            if (fileName.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences(
                    NAME, Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    notFound = prefs.getBoolean(NOT_FOUND_PREFIX +
                        fileName, false);
                }
            }
            // The current file is never merged into itself; a file marked not found by
            // markNotFound is skipped without starting the loader.
            if (!notFound && !fileName.equals(currentFile))
            {
                Intent intent = new Intent(this,
                    AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * URLs with a download in flight: added when a download starts here or when the downloader
     * reports DOWNLOADING. Each receiver sets it back to null when it becomes empty, so every
     * reader checks for null first.
     */
    private Set<String> pendingFiles;

    private void addPending(String fromURL)
    {
        if (pendingFiles == null)
        {
            pendingFiles = new ArraySet<>();
        }
        pendingFiles.add(fromURL);
    }

    final boolean isPending(String fromURL)
    {
        return ((pendingFiles != null) && (fromURL != null) &&
            pendingFiles.contains(fromURL));
    }

    /**
     * Always saves with the current map, even when fileName names another file. setCurrentFile
     * relies on this by calling it before switchCache replaces cacheMap.
     */
    private void requestSave(String fileName)
    {
        startSaving(fileName, cacheMap);
    }

    /**
     * Example: a change at 1000 ms, then a save starting at 1200 ms that completes, sets
     * lastSaveTime to 1200 and this returns false. A change at 1300 ms, even during that save,
     * makes it true again.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Name of the file the saver is writing, or "" when no save is running; startSaving and the
     * saver receiver match results against it.
     */
    private String savingFile;

    /**
     * Name of the file loaded through loadFile, or "" when none is tracked; merge loads never set
     * it.
     */
    private String loadingFile;

    /**
     * Downloads counted as started here and not yet finished. Each finishing path clamps it at
     * zero, because a download marked pending only by a DOWNLOADING broadcast is counted down
     * without having been counted up.
     */
    private int activeDownloads;

    /**
     * Set to saveStartTime, not to the time the save finished, so changes made while the save ran
     * stay newer than it.
     */
    private long lastSaveTime;

    private long saveStartTime;

    /**
     * Stamped on each status change and after each load or merge; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;

    private NotificationCompat.Builder notificationBuilder;

    private CacheController.CacheCallback listener;

    /**
     * "" means no cache file is chosen yet. setCurrentFile then merges instead of saving, and
     * startSaving ignores it.
     */
    private String currentFile = "";

    /**
     * A file name to load after the running save ends; the saver receiver loads it on saved,
     * cancelled and error alike.
     */
    private String nextFile = "";

    private NotificationManager notificationManager;

    /**
     * Built once and reused, so the foreground notification and each progress update modify the
     * same builder. setOnlyAlertOnce keeps repeated progress updates from alerting again, and
     * setOngoing keeps the user from swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return (notificationBuilder);
    }

    /**
     * Handed to each AudioCacheMap this service uses, so deletions the map performs itself are
     * reported with the same DELETED or ERROR broadcasts as deleteCachedFile.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
        new AudioCacheMap.DeleteCallback()
        {
            @Override
            public void onDeleted(String fromURL, String path, boolean success)
            {
                if (success)
                {
                    broadcastDeleted(fromURL, path);
                }
                else
                {
                    broadcastErrorFor(fromURL,
                        getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Field initializers run in declaration order, so deleteCallback above is already set when
     * this map is built; statusCallback is declared later and is attached in onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Each status change marks the map as changed through lastChangeTime, announces the state name
     * and URL to local listeners, and forwards the change to listener when one is set.
     */
    private CacheController.CacheCallback statusCallback =
        new CacheController.CacheCallback()
        {
            @Override
            public void onStatusChanged(String fromURL,
                CacheItem.CacheState status)
            {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_STATUS_CHANGE);
                intent.addCategory(BROADCAST_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILE, fromURL);
                broadcastManager.sendBroadcast(intent);
                if (listener != null)
                {
                    listener.onStatusChanged(fromURL, status);
                }
            }
        };

    /**
     * Makes fileName current. If no map is registered under it, a fresh map is created, registered
     * and loaded from disk, and the merge flag has no effect. If one is registered, it becomes
     * current, taking the old map's entries first when merge is set.
     */
    private void switchCache(String fileName, boolean
        merge)
    {
        AudioCacheMap map =
            getCacheMap(fileName);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
            if (cacheMap != null)
            {
                cacheMap.statusCallback = statusCallback;
                // Registered before loadFile so getCacheMap finds this same map by name, including
                // when the loader receiver later calls switchCache for it.
                registerCacheMap(fileName, cacheMap);
            }
            loadFile(fileName);
        }
        else
        {
            // Callbacks are rebound because a registered map may have lost them in onDestroy;
            // without them its changes would neither stamp lastChangeTime nor be broadcast.
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;
            // Merging a map with itself is skipped; the target map's merge is given the previous
            // current map as its argument.
            if (merge && (cacheMap != null) && (map != cacheMap))
            {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // currentFile changes only after cacheMap has, so code that reads both sees the new map
        // under the new name.
        currentFile = fileName;
    }

    /**
     * Used when there is no URL or message to report; EXTRA_FILE is present but empty so receivers
     * still find the key.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(BROADCAST_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fromURL, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(BROADCAST_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fromURL);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These helpers send local broadcasts carrying the default category, matching the category
     * this class's own receivers filter on.
     */
    final void broadcastDownloaded(
        String fromURL, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(BROADCAST_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURL);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURL, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(BROADCAST_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromURL);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(BROADCAST_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(BROADCAST_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate; every broadcast helper and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so a map registered here outlives the service instance that registered it, and the
     * saver can find a map by file name. A ConcurrentHashMap permits lookups from other threads
     * while entries change.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles the downloader's broadcasts. A result applies to the current map when it was started
     * for the current file or when the current map already has an entry for the URL. Results
     * started for another file also go to the updater when a download completes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFile =
                intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the download was started under another cache file or carried no file
            // name, such as a download started before a switch.
            boolean isCurrentCache = (cacheFile != null) &&
                cacheFile.equals(currentFile);
            if (DOWNLOADER_DOWNLOADING.equals(action))
            {
                String fromURL = intent.getStringExtra(
                    EXTRA_FROM_URI);
                if ((fromURL != null) && (fromURL.length() > 0) &&
                        (isCurrentCache || cacheMap.hasEntry(fromURL)))
                {
                    String toPath = intent.getStringExtra(
                        EXTRA_TO_PATH);
                    cacheMap.setState(fromURL,
                        CacheItem.CacheState.DOWNLOADING);
                    // A download seen here may not have been started by startDownload, so it is
                    // marked pending without raising activeDownloads, which the clamp on the
                    // finishing paths absorbs.
                    addPending(fromURL);
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_DOWNLOADING);
                    newIntent.addCategory(BROADCAST_DEFAULT);
                    newIntent.putExtra(EXTRA_FROM_URI, fromURL);
                    newIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
            if (DOWNLOADER_DOWNLOADED.equals(action))
            {
                String fromURL = intent.getStringExtra(
                    EXTRA_FROM_URI);
                if ((fromURL != null) && (fromURL.length() > 0))
                {
                    if (isCurrentCache || cacheMap.hasEntry(fromURL))
                    {
                        String toPath = intent.getStringExtra(
                            EXTRA_TO_PATH);
                        cacheMap.setInCache(fromURL, true);
                        cacheMap.setState(fromURL,
                            CacheItem.CacheState.DOWNLOADED);
                        // The play PendingIntent is fired only after the entry is marked
                        // DOWNLOADED, so the player finds the item cached. A cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra(
                                EXTRA_AUTOPLAY, false))
                        {
                            PendingIntent playIntent =
                                (PendingIntent)(intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT));
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        // Read before the URL is removed from pendingFiles, since isPending would
                        // be false afterwards and the count-down would be skipped.
                        boolean wasPending = isCurrentCache || isPending(fromURL);
                        if (pendingFiles != null)
                        {
                            pendingFiles.remove(fromURL);
                            if (pendingFiles.isEmpty())
                            {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromURL, toPath);
                        if (wasPending)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                // When the last download ends, the map, which now holds the new
                                // entries, is saved, and stopForeground(true) also removes the
                                // download notification.
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentCache)
                    {
// Let the updater record the download in the other cache file.
                        String toPath = intent.getStringExtra(
                            EXTRA_TO_PATH);
                        // All original extras are copied, including autoplay and the play intent,
                        // so the updater can act on them; the cache name, key and path are then
                        // set explicitly. AudioCacheUpdaterReceiver handles its result.
                        if (((cacheFile != null) && (cacheFile.length() > 0)) &&
                                (toPath != null) && (toPath.length() > 0))
                        {
                            Context appContext =
                                getApplicationContext();
                            Intent updateIntent =
                                new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                                    null, appContext, AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFile);
                            updateIntent.putExtra(
                                EXTRA_KEY, fromURL);
                            updateIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(
                                AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if (DOWNLOADER_PROGRESS.equals(action))
            {
                String fromURL = intent.getStringExtra(
                    EXTRA_FROM_URI);
                if ((fromURL != null) && (fromURL.length() > 0) &&
                        (isCurrentCache || cacheMap.hasEntry(fromURL)))
                {
                    long progress = intent.getLongExtra(
                        EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(
                        EXTRA_TOTAL_BYTES, 0);
                    String fileName = "";
                    String toPath = intent.getStringExtra(
                        EXTRA_TO_PATH);
                    if (toPath != null)
                    {
                        // The notification shows only the file name, for example "/cache/abc.mp3"
                        // gives "abc.mp3"; a backslash is tried when there is no slash, and a path
                        // with neither separator is shown whole.
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0)
                        {
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash >= 0)
                        {
                            fileName = toPath.substring(slash + 1);
                        }
                        else
                        {
                            fileName = toPath;
                        }
                    }
                    // The byte counts are passed to setProgress as ints. Notifying under the
                    // foreground notification's id updates that notification in place rather than
                    // adding another.
                    Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)totalBytes, (int)progress, false)
                        .build();
                    notificationManager.notify(
                        R.id.audio_download_notification, notification);
                }
            }
            else if (DOWNLOADER_CANCELLED.equals(action))
            {
                String fromURL = intent.getStringExtra(
                    EXTRA_FROM_URI);
                if ((fromURL != null) && (fromURL.length() > 0) &&
                        (isCurrentCache || cacheMap.hasEntry(fromURL)))
                {
                    // Only results that match the current map change its state; the count-down
                    // happens only for downloads that were pending or started for the current
                    // file.
                    cacheMap.setState(fromURL,
                        CacheItem.CacheState.CANCELLED);
                    if (isCurrentCache || isPending(fromURL))
                    {
                        if (pendingFiles != null)
                        {
                            pendingFiles.remove(fromURL);
                            if (pendingFiles.isEmpty())
                            {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (DOWNLOADER_ERROR.equals(action))
            {
                String fromURL = intent.getStringExtra(
                    EXTRA_FROM_URI);
                if ((fromURL != null) && (fromURL.length() > 0) &&
                        (isCurrentCache || cacheMap.hasEntry(fromURL)))
                {
                    cacheMap.setState(fromURL, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra(
                        EXTRA_ERROR_MESSAGE);
                    // With a message from the downloader it is passed on with the URL; otherwise a
                    // generic error with an empty EXTRA_FILE is sent.
                    if ((error != null) && (error.length() > 0))
                    {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_ERROR);
                        newIntent.addCategory(BROADCAST_DEFAULT);
                        // As in broadcastErrorFor: the error text and the URL it is for.
                        newIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                        newIntent.putExtra(EXTRA_FILE, fromURL);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(fromURL))
                    {
                        if (pendingFiles != null)
                        {
                            pendingFiles.remove(fromURL);
                            if (pendingFiles.isEmpty())
                            {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's broadcasts. Results from merge loads, marked by EXTRA_MERGE_AND_DELETE,
     * fold another file into the current map. Other results apply only to the file that loadFile
     * is tracking, or for LOADED, to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action))
            {
                String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);
                if (fileName != null)
                {
                    if (fileName.length() > 0)
                    {
                        if (intent.getBooleanExtra(
                                EXTRA_MERGE_AND_DELETE, false))
                        {
                            if ((fileName != null) && (fileName.length() > 0) &&
                                    !fileName.equals(currentFile))
                            {
                                // The map the loader registered under the merged file's name
                                // absorbs the current map and becomes current. Re-registering it
                                // under currentFile makes a later save of the current file write
                                // the merged result.
                                AudioCacheMap map =
                                    getCacheMap(fileName);
                                if (map != null)
                                {
                                    if (map != null)
                                    {
                                        map.deleteCallback = deleteCallback;
                                        map.statusCallback = statusCallback;
                                        if ((map != cacheMap) &&
                                                (cacheMap != null))
                                        {
                                            map.merge(cacheMap);
                                        }
                                        cacheMap = map;
                                        registerCacheMap(currentFile,
                                            cacheMap);
                                    }
                                    // The merged file lives in the app's private files directory;
                                    // it is deleted in the background and the task's result is
                                    // ignored.
                                    File file = getFileStreamPath(fileName);
                                    final String path =
                                        file.getAbsolutePath();
                                    if (file.exists())
                                    {
// Delete the merged file in the background.
                                        FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback()
                                            {
                                                @Override
                                                public void onDeleted(boolean result)
                                                {
                                                }
                                            });
                                        task.execute(path);
                                    }
// Remember that this file is gone so it isn't read again.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if ((fileName.length() > 0) &&
                                            (cacheMaps != null))
                                    {
                                        // The merged file's name is dropped from the registry, so
                                        // its map stays reachable only under currentFile.
                                        cacheMaps.remove(fileName);
                                    }
                                    // Stamping a change makes hasUnsavedChanges true, so
                                    // saveCurrent persists the merged map under the current file.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(fileName);
                                }
                            }
                        }
                        else if (fileName.equals(currentFile))
                        {
                            // The loader filled the map registered for this name; switchCache
                            // makes it current, with merge set so any other current map is folded
                            // into it.
                            switchCache(fileName, true);
                            if (fileName.equals(nextFile))
                            {
                                nextFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // A LOADED result for a file that is neither current nor a merge is
                            // ignored and leaves loadingFile set.
                            loadingFile = "";
                        }
                    }
                }
            }
            else if (LOADER_CANCELLED.equals(action))
            {
                String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if (LOADER_FILE_NOT_FOUND.equals(action))
            {
                String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);
                // A missing merge source is remembered so loadAndMerge will not request it again;
                // a missing tracked file is reported as a generic error.
                if (intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if ((fileName != null) && fileName.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if (LOADER_ERROR.equals(action))
            {
                String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);
                // Errors from merge loads are not reported; only the tracked load broadcasts an
                // error and clears loadingFile.
                if (!intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false))
                {
                    if ((fileName != null) && fileName.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which records a completed download into a cache file that
     * was not current. Only SAVED broadcasts DOWNLOADED and fires autoplay; cancel and error only
     * release the pending entry and the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action))
            {
                String fromURL = intent.getStringExtra(
                    EXTRA_KEY);
                if ((fromURL != null) && (fromURL.length() > 0))
                {
                    String toPath = intent.getStringExtra(
                        EXTRA_PATH);
                    if (intent.getBooleanExtra(
                            EXTRA_AUTOPLAY, false))
                    {
                        PendingIntent playIntent = (PendingIntent)(
                            intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT));
                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast on both branches; only a still-pending URL also
                    // counts the download down, possibly ending foreground and saving the current
                    // map.
                    if (isPending(fromURL))
                    {
                        if (pendingFiles != null)
                        {
                            pendingFiles.remove(fromURL);
                            if (pendingFiles.isEmpty())
                            {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromURL, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromURL, toPath);
                    }
                }
            }
            else if (UPDATER_CANCELLED.equals(action))
            {
                String fromURL = intent.getStringExtra(
                    EXTRA_KEY);
                if ((fromURL != null) && (fromURL.length() > 0))
                {
                    if (isPending(fromURL))
                    {
                        if (pendingFiles != null)
                        {
                            pendingFiles.remove(fromURL);
                            if (pendingFiles.isEmpty())
                            {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (UPDATER_ERROR.equals(action))
            {
                String fromURL = intent.getStringExtra(
                    EXTRA_KEY);
                if ((fromURL != null) && (fromURL.length() > 0))
                {
                    if (isPending(fromURL))
                    {
                        if (pendingFiles != null)
                        {
                            pendingFiles.remove(fromURL);
                            if (pendingFiles.isEmpty())
                            {
                                pendingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the saver. Only a result for the file in savingFile counts; each
     * accepted outcome clears savingFile and then loads nextFile if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action))
            {
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFile))
                {
                    // Only a successful save advances lastSaveTime, so after a cancel or an error
                    // hasUnsavedChanges stays true and the next saveCurrent tries again.
                    lastSaveTime = saveStartTime;
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_SAVED);
                    newIntent.addCategory(BROADCAST_DEFAULT);
                    newIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(newIntent);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if (SAVER_CANCELLED.equals(action))
            {
                String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFile))
                {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if (SAVER_ERROR.equals(action))
            {
                String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0))
                    {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    public static final String ACTION_LOAD_CACHE =
        "com.mivorio.dev295341.app463461.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SAVE_CACHE =
        "com.mivorio.dev295341.app463461.AudioCache.action.SAVE_CACHE";

    public static final String EXTRA_FILENAME =
        "com.mivorio.dev295341.app463461.extra.FILENAME";

    public static final String EXTRA_ONLY_IF_CHANGED =
        "com.mivorio.dev295341.app463461.extra.ONLY_IF_CHANGED";

    public static final String BROADCAST_SAVED =
        "com.mivorio.dev295341.app463461.AudioCache.broadcast.SAVED";

    public static final String BROADCAST_LOADED =
        "com.mivorio.dev295341.app463461.AudioCache.broadcast.LOADED";

    public static final String BROADCAST_CANCELLED =
        "com.mivorio.dev295341.app463461.AudioCache.broadcast.CANCELLED";

    public static final String ACTION_START =
        "com.mivorio.dev295341.app463461.AudioCache.action.START";

    /**
     * Several broadcast actions below are built from this prefix, so listeners can match them by
     * this common start.
     */
    public static final String BROADCAST_PREFIX =
        "com.mivorio.dev295341.app463461.AudioCache.broadcast.";

    public static final String BROADCAST_DOWNLOADING =
        BROADCAST_PREFIX + "DOWNLOADING";

    public static final String BROADCAST_ALREADY_IN_CACHE =
        "com.mivorio.dev295341.app463461.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_DOWNLOADED =
        BROADCAST_PREFIX + "DOWNLOADED";

    public static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    public static final String ACTION_DOWNLOAD =
        "com.mivorio.dev295341.app463461.AudioCache.action.DOWNLOAD";

    public static final String EXTRA_STATUS =
        "com.mivorio.dev295341.app463461.extra.STATUS";

    public static final String EXTRA_FILE =
        "com.mivorio.dev295341.app463461.extra.FILE";

    public static final String BROADCAST_STATUS_CHANGE =
        BROADCAST_PREFIX + "STATUS_CHANGE";

    public static final String ACTION_DELETE =
        "com.mivorio.dev295341.app463461.AudioCache.action.DELETE";

    public static final String BROADCAST_DELETED =
        BROADCAST_PREFIX + "DELETED";

    /**
     * The same string as the platform's default intent category; it is added to each broadcast
     * this class sends and to each filter it registers.
     */
    public static final String BROADCAST_DEFAULT =
        "android.intent.category.DEFAULT";

    public static final String ACTION_SET_ITEM =
        "com.mivorio.dev295341.app463461.AudioCache.action.SET_ITEM";

    public static final String EXTRA_ERROR_MESSAGE =
        "com.mivorio.dev295341.app463461.extra.ERROR_MESSAGE";

    /**
     * Used both to create the channel in onCreate and to build the download notification, so the
     * two must stay equal.
     */
    public static final String NOTIFICATION_CHANNEL_ID =
        "audio_cache";

    /**
     * These private extras are keys shared with the downloader, loader, saver and updater intents,
     * and must match the keys those services read and write.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
        "com.mivorio.dev295341.app463461.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_FROM_URI =
        "com.mivorio.dev295341.app463461.extra.FROM_URI";

    private static final String EXTRA_TO_PATH =
        "com.mivorio.dev295341.app463461.extra.TO_PATH";

    private static final String EXTRA_ACCEPT_HEADER =
        "com.mivorio.dev295341.app463461.extra.ACCEPT_HEADER";

    private static final String EXTRA_AUTOPLAY =
        "com.mivorio.dev295341.app463461.extra.AUTOPLAY";

    private static final String EXTRA_AUTOPLAY_INTENT =
        "com.mivorio.dev295341.app463461.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_TIMESTAMP =
        "com.mivorio.dev295341.app463461.extra.TIMESTAMP";

    private static final String EXTRA_OVERWRITE =
        "com.mivorio.dev295341.app463461.extra.OVERWRITE";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
        "com.mivorio.dev295341.app463461.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_PROGRESS_BYTES =
        "com.mivorio.dev295341.app463461.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES =
        "com.mivorio.dev295341.app463461.extra.TOTAL_BYTES";

    private static final String EXTRA_MERGE_AND_DELETE =
        "com.mivorio.dev295341.app463461.extra.MERGE_AND_DELETE";

    private static final String EXTRA_KEY =
        "com.mivorio.dev295341.app463461.extra.KEY";

    private static final String EXTRA_PATH =
        "com.mivorio.dev295341.app463461.extra.PATH";

    /**
     * The action strings below must equal the actions the other services send and receive, because
     * the receivers compare them exactly.
     */
    private static final String DOWNLOADER_ACTION_CANCEL =
        "com.mivorio.dev295341.app463461.FileDownloader.action.CANCEL";

    private static final String DOWNLOADER_DOWNLOADED =
        "com.mivorio.dev295341.app463461.FileDownloader.broadcast.DOWNLOADED";

    private static final String DOWNLOADER_DOWNLOADING =
        "com.mivorio.dev295341.app463461.FileDownloader.broadcast.DOWNLOADING";

    private static final String DOWNLOADER_PROGRESS =
        "com.mivorio.dev295341.app463461.FileDownloader.broadcast.PROGRESS";

    private static final String DOWNLOADER_CANCELLED =
        "com.mivorio.dev295341.app463461.FileDownloader.broadcast.CANCELLED";

    private static final String DOWNLOADER_ERROR =
        "com.mivorio.dev295341.app463461.FileDownloader.broadcast.ERROR";

    private static final String SAVER_SAVED =
        "com.mivorio.dev295341.app463461.AudioCacheSaver.broadcast.SAVED";

    private static final String SAVER_CANCELLED =
        "com.mivorio.dev295341.app463461.AudioCacheSaver.broadcast.CANCELLED";

    private static final String SAVER_ERROR =
        "com.mivorio.dev295341.app463461.AudioCacheSaver.broadcast.ERROR";

    private static final String LOADER_LOADED =
        "com.mivorio.dev295341.app463461.AudioCacheLoader.broadcast.LOADED";

    private static final String LOADER_FILE_NOT_FOUND =
        "com.mivorio.dev295341.app463461.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String LOADER_CANCELLED =
        "com.mivorio.dev295341.app463461.AudioCacheLoader.broadcast.CANCELLED";

    private static final String LOADER_ERROR =
        "com.mivorio.dev295341.app463461.AudioCacheLoader.broadcast.ERROR";

    private static final String UPDATER_SAVED =
        "com.mivorio.dev295341.app463461.AudioCacheUpdater.broadcast.SAVED";

    private static final String UPDATER_CANCELLED =
        "com.mivorio.dev295341.app463461.AudioCacheUpdater.broadcast.CANCELLED";

    private static final String UPDATER_ERROR =
        "com.mivorio.dev295341.app463461.AudioCacheUpdater.broadcast.ERROR";

    private static final String UPDATER_ACTION_SET_DOWNLOADED =
        "com.mivorio.dev295341.app463461.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Name of the private shared-preferences file that holds the not-found flags.
     */
    private static final String NAME =
        "AudioCacheService";

    /**
     * Prepended to a cache file name to form its not-found key in the preferences named above.
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

}
