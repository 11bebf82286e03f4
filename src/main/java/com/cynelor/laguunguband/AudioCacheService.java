/*
 * Keeps a cache map of downloaded audio for each cache file. It starts the download, load and save
 * services and turns their local broadcasts into its own broadcasts and status changes for
 * clients. Callers start it with action intents or bind to it. Each download queues a
 * FileDownloader job, is counted in activeDownloads and pendingDownloads, and holds a foreground
 * notification until the receivers have counted every job back down. Maps are shared with the
 * loader and saver through the static cacheMaps registry, keyed by file name, while
 * loadingFilename and savingFilename stop a second load or save of the same name from starting.
 * Each status change stamps lastChangeTime, and saveIfChanged only saves when that is newer than
 * lastSaveTime, which the saver's SAVED broadcast sets.
 */
package com.cynelor.laguunguband;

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

/*
 * Audio cache service
 * Manages the audio cache map, downloads and broadcasts state changes
 */
 
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Local broadcast manager set in onCreate; every broadcast and receiver registration goes
     * through it, so none of them leave the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to. It travels with each download so the
     * download receiver can tell whether a result belongs here, and SAVE_CACHE and LOAD_CACHE fall
     * back to it; it stays empty until setCurrentFile runs.
     */
    String currentFilename = "";
    /**
     * Wall-clock time of the last SAVED broadcast for savingFilename; hasUnsavedChanges compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the last item status change or completed load, set by statusListener and
     * the loader receiver.
     */
    private long lastChangeTime;
    /**
     * Name of the load in progress, or "" when none. loadFile ignores a second request for the
     * same name until a loader broadcast clears it.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress, or "" when none. saveFile skips a request for this name, and
     * the saver receiver reacts only to broadcasts naming it.
     */
    private String savingFilename;
    /**
     * Name of a load waiting for the running save to end. The saver receiver starts it once the
     * save ends in any way, and loadFile clears it when that name is loaded.
     */
    private String pendingFilename = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads queued by download that have not yet completed, been cancelled or failed; the
     * receivers never let it drop below zero.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in progress. The set is created on demand and set back to null once
     * emptied, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Registry shared by all instances and, through getMap, by other classes, keyed by cache file
     * name. It is created on the first registerMap, so getMap returns null before that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Called by a map when it deletes an item's file itself. Success becomes a DELETED broadcast;
     * failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean status) {
            if (status) {
                broadcastDeleted(key, path);
            } else {
                // The key goes in FILE so clients can tell which item failed.
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts with an empty map so calls made before any file is set have a map to use; onCreate
     * attaches statusListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Optional extra listener that statusListener notifies after broadcasting; it stays null
     * unless assigned.
     */
    private StatusListener listener;
    /**
     * Attached to whichever map is current. Each item status change marks the cache as changed, so
     * a later saveIfChanged writes it out, and goes out as STATUS_CHANGE with the status name and
     * the item key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {

            lastChangeTime = System.currentTimeMillis();

            // send broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.cynelor.laguunguband.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.cynelor.laguunguband.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.cynelor.laguunguband.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Adds or replaces the map for a file name, or removes it when map is null; a null or empty
     * name is ignored. Both guards matter because ConcurrentHashMap rejects null keys and null
     * values.
     */
    public static void registerMap(final String filename, AudioCacheMap map) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Records, in the private "AudioCacheService" preferences under "notfound_" plus the file
     * name, that a file was merged away and deleted. apply writes the value in the background.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putBoolean("notfound_" + filename, true);
                prefsEdit.apply();
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; an empty name or a missing flag gives false. The
     * name must not be null, because its length is read before any check.
     */
    static boolean isNotFound(Context context, String filename) {

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Both times come from System.currentTimeMillis. For example, a change at 5000 ms with a save
     * confirmed at 4000 ms gives true; a later confirmed save at 6000 ms gives false until the
     * next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves the current map under the current name; saveFile drops the request if that
            // name is empty or a save of it is already running.
            saveFile(currentFilename, cacheMap);
        }
    }

    /**
     * Registers the map before starting AudioCacheSaver so it can be found by file name through
     * getMap, then marks the save as running. A repeat call for the same name does nothing while
     * that save runs. A save under another name replaces savingFilename, so broadcasts for the
     * earlier name are then ignored.
     */
    private void saveFile(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            saveIntent.putExtra("com.cynelor.laguunguband.extra.FILENAME", filename);
            savingFilename = filename;
            // Starts the saver as a foreground service, so on Android 8.0 and later it has to post
            // its own notification soon after starting.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Built once and reused, so the foreground notification from download and the progress updates
     * are one notification. The "audio_cache" channel id matches the channel created in onCreate,
     * and setOnlyAlertOnce keeps repeated updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // create new builder if not already created
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet holds each key once, so queuing a key twice leaves one entry. The set is created
     * here because the receivers null it when it empties.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Generic error with an empty FILE extra, used when there is no message or the failure
     * concerns a cache file rather than one item.
     */
    final void broadcastError() {
        // send broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelor.laguunguband.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The name can differ from currentFilename, for example when a SAVE_CACHE intent supplies its
     * own FILENAME.
     */
    final void saveCache(String filename) {
        saveFile(filename, cacheMap);
    }

    /**
     * This and the other item methods do nothing, or return a neutral value, while cacheMap is
     * null, as it is after onDestroy.
     */
    public final void setItemProgress(String key, int progressPercent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progressPercent);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Clients receive the source key as FROM_URI and the local file as TO_PATH.
     */
    final void broadcastDownloaded(final String key, final String path) {
        // send broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelor.laguunguband.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes the map for filename current. If none is registered, a new empty map is registered
     * under that name and a load starts, which the loader receiver completes later. If one is
     * registered, the listeners move onto it, and with mergeAndDelete the previous current map is
     * first merged into it when it is a different object.
     */
    final void setCurrentFile(final String filename, boolean mergeAndDelete) {

        final AudioCacheMap map = getMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            // The constructor argument covers deletes only; status changes need statusListener
            // attached separately.
            cacheMap.statusListener = statusListener;
            registerMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already current.
            if (mergeAndDelete && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, so downloads and saves are tagged with the new name even while its
        // load is still running.
        currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, is cached with its file on disk, or has just
     * been queued. It returns false for a null or empty key, a missing map, or when CellularState
     * forbids downloading. The overwrite flag only decides whether the cache check below is
     * skipped.
     */
    public final boolean download(final String fromURI, boolean overwrite, boolean autoPlay, final PendingIntent autoPlayIntent) {

        // A pending key is not queued again, so the active-download count is never raised twice
        // for it.
        if (isPending(fromURI)) return true;

        // Checked after isPending, which already copes with a null key.
        if (cacheMap == null || fromURI == null || fromURI.length() <= 0) {
            return false;
        }

        if (!overwrite) {
            // check if already in cache
            if (cacheMap.isCached(fromURI)) {

                // item in cache

                final String cachePath = cacheMap.getPath(fromURI);
                // A cache entry whose file has gone is downloaded again rather than reported as
                // present.
                File f = new File(cachePath);

                // check that the file exists
                if (f.exists()) {
                    // The item becomes READY and ALREADY_IN_CACHE is sent instead of DOWNLOADED;
                    // no download is counted and no notification is shown.
                    cacheMap.setStatus(fromURI, CacheItem.Status.READY);

                    // broadcast item has already been downloaded successfully
                    Intent completeIntent = new Intent();
                    completeIntent.setAction("com.cynelor.laguunguband.AudioCache.broadcast.ALREADY_IN_CACHE");
                    completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completeIntent.putExtra("com.cynelor.laguunguband.extra.FROM_URI", fromURI);
                    completeIntent.putExtra("com.cynelor.laguunguband.extra.TO_PATH", cachePath);
                    broadcastManager.sendBroadcast(completeIntent);

                    return true;
                }
            }
        }

        // check whether downloading is currently allowed
        if (!CellularState.isDownloadAllowed()) {
            // Nothing has been changed in the map yet, so a refused download leaves the item's
            // status as it was.
            return false;
        }

        // Clients see QUEUED through statusListener before the job starts.
        cacheMap.setStatus(fromURI, CacheItem.Status.QUEUED);

        File cacheDir = new File(cacheMap.getDirectory());
        // The result is ignored; mkdirs returns false both when the folder already exists and when
        // it cannot be made.
        cacheDir.mkdirs();

        // add to map
        final String tmpPath = cacheMap.generatePath(fromURI);
        // The path is stored before the job starts, so the TO_PATH sent to the downloader is
        // exactly the path the map holds.
        cacheMap.setPath(fromURI, tmpPath);

        // queue the download
        Intent dlIntent = new Intent(this, FileDownloader.class);
        dlIntent.putExtra("com.cynelor.laguunguband.extra.FROM_URI", fromURI);
        dlIntent.putExtra("com.cynelor.laguunguband.extra.TO_PATH", cacheMap.getPath(fromURI));
        dlIntent.putExtra("com.cynelor.laguunguband.extra.ACCEPT_HEADER", "audio/*");
        dlIntent.putExtra("com.cynelor.laguunguband.extra.AUTOPLAY", autoPlay);
        // The current file name travels with the job and comes back in every downloader broadcast,
        // where the receiver compares it with currentFilename.
        dlIntent.putExtra("com.cynelor.laguunguband.extra.AUDIO_CACHE_FILENAME", currentFilename);
        dlIntent.putExtra("com.cynelor.laguunguband.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            dlIntent.putExtra("com.cynelor.laguunguband.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        // The downloader is always told not to overwrite, whatever the overwrite argument was.
        dlIntent.putExtra("com.cynelor.laguunguband.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        // Responses typed text/html are passed to the downloader as unacceptable MIME types.
        dlIntent.putStringArrayListExtra("com.cynelor.laguunguband.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        // start foreground service notification
        final Notification notification = getNotificationBuilder().setContentText("")
                .build();

        // Every call that queues a download counts one active download. The receivers count it
        // back down on completion, cancel or error and clamp it at zero, and only at zero is the
        // foreground notification removed.
        activeDownloads++;

        // The notification is posted before the downloader starts, which keeps this service in the
        // foreground while the job runs; progress updates reuse the same id.
        startForeground(R.id.audio_download_notification, notification);
        startService(dlIntent);

        // A later DOWNLOADING broadcast adds the same key again, which the set ignores.
        addPendingDownload(fromURI);

        return true;
    }

    /**
     * Starts AudioCacheLoader for the file; a null or empty name, or a load already running for
     * that name, is ignored. The result arrives in AudioCacheLoaderReceiver, which clears
     * loadingFilename.
     */
    final void loadFile(final String filename) {

        if (filename == null || filename.length() <= 0) {
            return;
        }
        else if (filename.equals(loadingFilename)) {
            return;
        }
        else {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.cynelor.laguunguband.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);
            // A load that was waiting in pendingFilename stops waiting once it has been started.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Sent both by mapListener and by the callback in deleteItem, with the item key and the
     * deleted path.
     */
    final void broadcastDeleted(String key, String path) {
        // successful deletion

        // send broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelor.laguunguband.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Item-level error: the key goes in FILE and the text in ERROR_MESSAGE, whereas broadcastError
     * leaves FILE empty.
     */
    final void broadcastFileError(String key, String errorMessage) {

        // send broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelor.laguunguband.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns false when no download is pending, since the set is then null, and for a null key.
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Sets only the cached flag; no file is fetched or deleted.
     */
    public final void setItemKeep(String key, boolean isKeep) {
        if (cacheMap != null) {
            cacheMap.setCached(key, isKeep);
        }
    }

    /**
     * Queues without overwrite or autoplay, so an item that is cached with its file on disk is
     * only reported as already in cache.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the request is accepted, not when the file is gone: the delete runs in a
     * background task and its outcome is broadcast later. An accepted key whose path is empty
     * returns true without changing anything.
     */
    public final boolean deleteItem(String key) {

        // can delete only if the item is cached and downloading is allowed
        if (cacheMap != null && key != null && key.length() > 0 && CellularState.isDownloadAllowed() && cacheMap.isCached(key)) {

            // The path must be read here, before any status change, because the callback reports
            // it.
            String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                final File f = new File(path);
                // check if the file exists
                if (f.exists()) {
                    // delete task
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        // Runs when the delete task finishes and updates the map the item was
                        // deleted from, even if the service has since moved to another map.
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // delete successful
                                map.setCached(key, false);
                                map.setStatus(key, CacheItem.Status.READY);

                                // broadcast
                                broadcastDeleted(key, path);
                            } else {
                                // broadcast error
                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // Runs the deletion away from the calling thread, with the path as the only
                    // argument.
                    t.execute(path);
                } else {
                    // With no file on disk there is nothing to delete, so the item is marked
                    // uncached and READY at once and no DELETED broadcast is sent.
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            // key empty, item not cached or downloading not allowed
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map, so callers need no null
     * check.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    public final boolean isItemCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * Sent after an ordinary load with that file's name, and after a merge with the name of the
     * file that was merged away.
     */
    final void broadcastLoaded(String filename) {
        // send broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelor.laguunguband.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the loader and saver receivers for cancelled loads and saves.
     */
    final void broadcastCancelled(String filename) {
        // send broadcast
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cynelor.laguunguband.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // clients can directly access the service object
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheMap.init runs before any map is created or used below.
        AudioCacheMap.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android 8.0; on those versions the foreground
        // notification built with the "audio_cache" id needs this channel to exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notification channel
            NotificationChannel serviceChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // not shown on lockscreen
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Low importance with no badge, lights or vibration keeps the ongoing download
            // notification quiet.
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);

            notificationManager.createNotificationChannel(serviceChannel);
        }

        // The field initializer already created a map, so this only replaces it when it is the
        // shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once per instance and unregistered in onDestroy; the null
        // checks prevent a second registration.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelor.laguunguband.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cynelor.laguunguband.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cynelor.laguunguband.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cynelor.laguunguband.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cynelor.laguunguband.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelor.laguunguband.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cynelor.laguunguband.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cynelor.laguunguband.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Marks no save as running, so saveFile can start one and broadcasts for any
                // earlier save are ignored.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelor.laguunguband.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cynelor.laguunguband.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cynelor.laguunguband.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cynelor.laguunguband.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Marks no load as running, so loadFile can start one and broadcasts for any
                // earlier load are ignored.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelor.laguunguband.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cynelor.laguunguband.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cynelor.laguunguband.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
     * when the FILENAME extra is missing or empty, and START only makes sure the service is
     * running.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {

        String action = i.getAction();

        if (action.equals("com.cynelor.laguunguband.AudioCache.action.START")) {
            // service started
        } else if (action.equals("com.cynelor.laguunguband.AudioCache.action.SAVE_CACHE")) {
            // save the cache
            String filename = i.getStringExtra("com.cynelor.laguunguband.extra.FILENAME");
            if ((filename == null || filename.length() <= 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED the save is skipped when nothing has changed since the last
            // confirmed save; without it, the only checks are those in saveFile.
            final boolean onlyIfChanged = i.getBooleanExtra("com.cynelor.laguunguband.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cynelor.laguunguband.AudioCache.action.LOAD_CACHE")) {
            // load
            String filename = i.getStringExtra("com.cynelor.laguunguband.extra.FILENAME");
            if ((filename == null || filename.length() <= 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.cynelor.laguunguband.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.cynelor.laguunguband.AudioCache.action.DOWNLOAD")) {
            // download url
            final String fromURI = i.getStringExtra("com.cynelor.laguunguband.extra.FROM_URI");
            final boolean overwrite = i.getBooleanExtra("com.cynelor.laguunguband.extra.OVERWRITE", false);
            final boolean autoPlay = i.getBooleanExtra("com.cynelor.laguunguband.extra.AUTOPLAY", false);
            final PendingIntent autoPlayIntent = i.getParcelableExtra("com.cynelor.laguunguband.extra.AUTOPLAY_INTENT");
            // The return value is dropped; the outcome reaches clients only through broadcasts.
            download(fromURI, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.cynelor.laguunguband.AudioCache.action.DELETE")) {
            // delete item
            String key = i.getStringExtra("com.cynelor.laguunguband.extra.FROM_URI");
            // As with DOWNLOAD, the result is not reported back to the sender.
            deleteItem(key);
        }

        // START_NOT_STICKY means the system does not recreate the service by itself if its process
        // is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no loader, saver or downloader broadcast
        // reaches this instance during teardown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save of unsaved changes; since the saver receiver is already gone, its outcome
        // does not reach this instance.
        saveIfChanged();

        // Detaching the listeners stops the map, which can stay in the static registry, from
        // calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Follows the save started by saveFile. Each outcome is acted on only when it names the save
     * in progress; it then clears savingFilename and starts any load held in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cynelor.laguunguband.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.cynelor.laguunguband.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // The confirmed save time; from here hasUnsavedChanges is false until the next
                    // status change.
                    lastSaveTime = System.currentTimeMillis();

                    // send broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cynelor.laguunguband.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cynelor.laguunguband.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared before the deferred load starts, so a new save of the same name can
                    // be requested from then on.
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.cynelor.laguunguband.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.cynelor.laguunguband.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.cynelor.laguunguband.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.cynelor.laguunguband.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // The generic ERROR broadcast carries no file name.
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of loads started by loadFile. A load flagged MERGE_AND_DELETE folds
     * another cache file into the current one and deletes that file. An ordinary load is taken up
     * only when it is for currentFilename, so a load that finishes after the current file changed
     * is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cynelor.laguunguband.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.cynelor.laguunguband.extra.FILENAME");

                if (intent.getBooleanExtra("com.cynelor.laguunguband.extra.MERGE_AND_DELETE", false)) {
                    boolean markNotFound = false;

                    // merge a loaded map other than the current one into the current map
                    if (filename != null && filename.length() > 0
                            && !filename.equals(currentFilename)) {
                        // The map the loader registered under this name; without one, nothing is
                        // merged and nothing is broadcast.
                        AudioCacheMap map = getMap(filename);
                        if (map != null) {

                            map.deleteListener = mapListener;
                            map.statusListener = statusListener;

                            if (map != cacheMap && cacheMap != null) {
                                // Calls merge on the loaded map, passing the current map.
                                map.merge(cacheMap);
                            }

                            cacheMap = map;

                            // The loaded map takes over the current file's name in the registry.
                            registerMap(currentFilename, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // folder.
                            File f = getFileStreamPath(filename);
                            final String pathToDelete = f.getAbsolutePath();

                            if (f.exists()) {
                                // delete task
                                FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        // result is ignored
                                    }
                                });
                                // The result is ignored; the not-found flag below is set whether
                                // or not the deletion succeeds.
                                t.execute(pathToDelete);
                            }

                            // Flags the old name so that isNotFound reports it as gone.
                            markNotFound(AudioCacheService.this, filename);

                            // remove from list of maps
                            if (filename.length() > 0 && cacheMaps != null) {
                                // The old name loses its entry, while the same map stays
                                // registered under currentFilename.
                                cacheMaps.remove(filename);
                            }
                            markNotFound = true;

                        }
                    }

                    // Reached only when the merge found a registered map for the old file.
                    if (markNotFound) {
                        // broadcast internal state change
                        lastChangeTime = System.currentTimeMillis();
                        // The old file is gone: its records are kept in the current file.
                        saveCache(currentFilename);
                        // LOADED carries the merged-away name, not currentFilename.
                        broadcastLoaded(filename);
                    }
                }
                else if (filename != null && filename.length() > 0 && filename.equals(currentFilename)) {
                    // Makes the map now registered under this name current, first merging into it
                    // the map that was current while the load ran.
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }

                    // broadcast internal state change
                    lastChangeTime = System.currentTimeMillis();
                    // lastChangeTime was set just before, so the loaded map counts as unsaved.
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.cynelor.laguunguband.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // load cancelled
                String filename = intent.getStringExtra("com.cynelor.laguunguband.extra.FILENAME");

                // Only a cancellation of the load in progress is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.cynelor.laguunguband.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file not found
                String filename = intent.getStringExtra("com.cynelor.laguunguband.extra.FILENAME");
                if (intent.getBooleanExtra("com.cynelor.laguunguband.extra.MERGE_AND_DELETE", false)) {
                    // For a merge load, a missing file is recorded as not found and nothing is
                    // broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.cynelor.laguunguband.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // load error
                String filename = intent.getStringExtra("com.cynelor.laguunguband.extra.FILENAME");
                final boolean deleteOnly = intent.getBooleanExtra("com.cynelor.laguunguband.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped; only the load in progress raises a generic
                // error.
                if (!deleteOnly && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Follows jobs started by download. A broadcast is applied to cacheMap when it carries the
     * current file name or the current map already holds the key. Each final outcome (downloaded,
     * cancelled or error) removes the key from pendingDownloads, counts the job down when it
     * belongs here, and at zero saves if changed and drops the foreground notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // handles broadcast receiver for downloads

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.cynelor.laguunguband.extra.AUDIO_CACHE_FILENAME");
            // A job queued under an earlier file is still handled below when the current map
            // contains its key.
            boolean isCurrentFile = (filename != null && filename.equals(currentFilename));

            if ("com.cynelor.laguunguband.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // get the link that is being downloaded
                String key = intent.getStringExtra("com.cynelor.laguunguband.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.cynelor.laguunguband.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // Re-adding the key keeps isPending true for it while it runs.
                        addPendingDownload(key);

                        // broadcast downloading
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.cynelor.laguunguband.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            // This chain is separate from the DOWNLOADING check above, but only one action can
            // match.
            if ("com.cynelor.laguunguband.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // get the link that we just downloaded, and where it is
                // located
                boolean removePending = isCurrentFile;

                String key = intent.getStringExtra("com.cynelor.laguunguband.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (isCurrentFile || cacheMap.contains(key)) {

                        String downloadedTo = intent.getStringExtra("com.cynelor.laguunguband.extra.TO_PATH");

                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // A job from another file is counted down here only if its key is pending
                        // in this instance.
                        removePending = (isCurrentFile || isPending(key));

                        if (intent.getBooleanExtra("com.cynelor.laguunguband.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cynelor.laguunguband.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // ignored so that the rest of the completion still runs.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }

                        // remove from list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, downloadedTo);

                        // Example: with two jobs queued, activeDownloads is 2. The first
                        // completion makes it 1 and keeps the notification; the second makes it 0,
                        // saves if changed and removes the notification.
                        if (removePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // delegate updating the cache to another service
                    if (!isCurrentFile) {

                        // determine the location of the audio file
                        String downloadedTo = intent.getStringExtra("com.cynelor.laguunguband.extra.TO_PATH");

                        // A result for another cache file goes to AudioCacheUpdater with all the
                        // downloader's extras, including autoplay, plus the file name, key and
                        // path. Its outcome comes back through AudioCacheUpdaterReceiver.
                        if (filename != null && filename.length() > 0
                                && key != null && key.length() > 0
                                && downloadedTo != null && downloadedTo.length() > 0) {
                            // delegate to an AudioCacheUpdater
                            Intent cacheUpdaterIntent = new Intent("com.cynelor.laguunguband.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // copy the extras
                            if (intent != null) {
                                cacheUpdaterIntent.putExtras(intent.getExtras());
                            }
                            cacheUpdaterIntent.putExtra("com.cynelor.laguunguband.extra.AUDIO_CACHE_FILENAME", filename);
                            cacheUpdaterIntent.putExtra("com.cynelor.laguunguband.extra.KEY", key);
                            cacheUpdaterIntent.putExtra("com.cynelor.laguunguband.extra.PATH", downloadedTo);
                            // Started as a foreground service, like the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);
                        }
                    }
                }

            } else if ("com.cynelor.laguunguband.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // get the link that is being downloaded
                String key = intent.getStringExtra("com.cynelor.laguunguband.extra.FROM_URI");

                if (key != null && key.length() > 0) {

                    if (isCurrentFile || cacheMap.contains(key)) {
                        // Missing byte counts default to 0; both are cast to int for setProgress
                        // below.
                        long progressBytes = intent.getLongExtra("com.cynelor.laguunguband.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.cynelor.laguunguband.extra.TOTAL_BYTES", 0);

                        String downloadPathString = intent
                                .getStringExtra("com.cynelor.laguunguband.extra.TO_PATH");
                        String displayFilename = "";
                        if (downloadPathString != null) {
                            // Example: a TO_PATH of "/a/b/song.mp3" gives "song.mp3"; a path with
                            // neither separator is shown whole.
                            int pos = downloadPathString.lastIndexOf('/');
                            if (pos < 0) {
                                pos = downloadPathString.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayFilename = downloadPathString.substring(pos + 1);
                            } else {
                                displayFilename = downloadPathString;
                            }
                        }

                        // update notification
                        final Notification notification = getNotificationBuilder()
                                .setContentText(displayFilename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Posting under the foreground id updates the notification shown by
                        // startForeground instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.cynelor.laguunguband.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // get the link that cancelled
                String key = intent.getStringExtra("com.cynelor.laguunguband.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        // Apart from the STATUS_CHANGE from statusListener, a cancellation sends
                        // no client broadcast; the bookkeeping below matches a completion.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean removePending = (isCurrentFile || isPending(key));

                        // remove from list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (removePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.cynelor.laguunguband.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.cynelor.laguunguband.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String errorMsg = intent.getStringExtra("com.cynelor.laguunguband.extra.ERROR_MESSAGE");
                        // A message from the downloader goes out as an item error; without one, a
                        // generic error with no key is sent.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            // broadcast error with message
                            broadcastFileError(key, errorMsg);
                        } else {
                            // no message, send generic error
                            broadcastError();
                        }

                        boolean removePending = (isCurrentFile || isPending(key));

                        // remove from list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (removePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of AudioCacheUpdater jobs started for downloads that belong to other
     * cache files. Only a key still pending here is counted down. SAVED also fires autoplay and
     * tells clients the item is downloaded, whether or not it was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cynelor.laguunguband.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // cache updated by the updater
                final String key = intent.getStringExtra("com.cynelor.laguunguband.extra.KEY");

                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra("com.cynelor.laguunguband.extra.PATH");

                    // Autoplay runs before the pending check, so it fires even for keys not
                    // pending here.
                    if (intent.getBooleanExtra("com.cynelor.laguunguband.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cynelor.laguunguband.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }

                    if (isPending(key)) {

                        // remove from list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast downloaded to clients
                        broadcastDownloaded(key, path);

                        // The same countdown as in the download receiver; at zero it saves if
                        // changed and drops the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // not pending here, broadcast downloaded to clients
                        broadcastDownloaded(key, path);
                    }
                 }

            } else if ("com.cynelor.laguunguband.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.cynelor.laguunguband.extra.KEY");

                if (key != null && key.length() > 0) {

                    // Cancelled and failed updates send no client broadcast; they only release the
                    // pending key and the count.
                    if (isPending(key)) {
                        // remove from list of pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cynelor.laguunguband.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.cynelor.laguunguband.extra.KEY");

                if (key != null && key.length() > 0) {

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
