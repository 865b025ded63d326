/*
 * Runs an Android service, both bound and started, that keeps an in-memory map of downloaded audio
 * items for a named cache file. It coordinates the helper services that download, save, load and
 * update that file. Requests arrive as onStartCommand actions or as calls through the binder. The
 * service starts FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater with
 * intents and hears their results through four local-broadcast receivers registered in onCreate.
 * Those receivers update cacheMap, the pending-download set and the activeDownloads count, then
 * send the service's own AudioCache broadcasts to listeners. Maps reach the helper services
 * through the static cacheMaps registry keyed by file name, and a save runs when lastChangeTime is
 * newer than lastSaveTime.
 */
package com.selrelor.remixoffline;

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

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * The receiver fields stay null until onCreate registers them and are set back to null in
     * onDestroy, so the null checks there register and unregister each receiver once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * An empty string means no cache file is open yet. download() tags each request with this name
     * so FileDownloaderReceiver can tell which file a result belongs to.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight. loadCache refuses to start a second load with the same name, and
     * the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR handling acts only on results that
     * match it. It stays null until onCreate sets it to an empty string.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSaving will not start a second save with the same name, and
     * AudioCacheSaverReceiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * When non-empty, this file is loaded as soon as the tracked save succeeds, is cancelled or
     * fails.
     */
    private String queuedFileName = "";
    /**
     * Static, so the registry outlives any one service instance. It is created lazily by
     * registerCacheMap and stays null until the first registration, which getCacheMap handles by
     * returning null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    /**
     * Every broadcast this service sends or receives goes through this manager, so they stay
     * inside the app's process. It is assigned in onCreate.
     */
    LocalBroadcastManager localBroadcaster;

    /**
     * Set of download keys this service is waiting on. It is null whenever it is empty, and the
     * helper methods below create it and clear it.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised by every download() call that is not already pending, and lowered by endDownload. The
     * foreground notification is removed when it drops back to zero.
     */
    private int activeDownloads;



    /**
     * Handles FileDownloader results. An action is acted on only when its key is non-empty and
     * either the result is tagged with the current file name or the current map already holds the
     * key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Determine whether this download belongs to the currently active cache map.
            boolean currentMap = false;
            // An empty tag matches while no file is open. For example, a download started with
            // currentFileName "" carries "" and still counts as current.
            String bundleFileName = intent.getStringExtra("com.selrelor.remixoffline.extra.AUDIO_CACHE_FILENAME");
            if ((bundleFileName != null) && (bundleFileName.equals(currentFileName))) {
                currentMap = true;
            }
            if ("com.selrelor.remixoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.selrelor.remixoffline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (currentMap || cacheMap.hasItem(key))) {
                    // Mark the item as downloading and pass the news on to listeners.
                    String path = intent.getStringExtra("com.selrelor.remixoffline.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // download() has normally added this key already. The set keeps a single copy,
                    // so adding it again here is harmless.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.selrelor.remixoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.selrelor.remixoffline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (currentMap || cacheMap.hasItem(key)) {
                        // Mark the item as downloaded and tell listeners where it was saved.
                        String path = intent.getStringExtra("com.selrelor.remixoffline.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // Start the autoplay PendingIntent, if there is one.
                        boolean autoplay = intent.getBooleanExtra("com.selrelor.remixoffline.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent fires only when the flag is true and an
                        // intent was supplied. A cancelled PendingIntent is ignored, so the state
                        // updates and broadcasts below still run.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selrelor.remixoffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Do nothing.
                                }
                            }
                        }
                        // This is captured before removePendingDownload, because afterwards
                        // isPendingDownload would return false and the matching endDownload would
                        // be skipped.
                        boolean wasActive = currentMap || isPendingDownload(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        // Only downloads this service counted lower activeDownloads. For example,
                        // a pending key gives wasActive true, and the count drops from 2 to 1.
                        if (wasActive) {
                            endDownload();
                        }
                    }
                    // This branch can run together with the one above. When the result is tagged
                    // with another file, the current map is updated if it holds the key, and that
                    // other file is still updated through AudioCacheUpdater.
                    if (!currentMap) {
                        // The download belongs to another cache file, so have AudioCacheUpdater
                        // record it in that file.
                        String path = intent.getStringExtra("com.selrelor.remixoffline.extra.TO_PATH");
                        // A result is forwarded only when it names a file, a key and a path.
                        // Otherwise the other cache file is left unchanged.
                        if ((bundleFileName != null) && (bundleFileName.length() > 0) && (key != null) && (key.length() > 0) && (path != null) && (path.length() > 0)) {
                            Intent updateIntent = new Intent("com.selrelor.remixoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copy all extras from the input intent if it exists.
                            if (intent != null) {
                                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first. The puts that follow then set the file name,
                                // KEY and PATH explicitly, replacing any same-named entries.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.selrelor.remixoffline.extra.AUDIO_CACHE_FILENAME", bundleFileName);
                            updateIntent.putExtra("com.selrelor.remixoffline.extra.KEY", key);
                            updateIntent.putExtra("com.selrelor.remixoffline.extra.PATH", path);
                            // ContextCompat calls startForegroundService on API 26 and above and
                            // startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.selrelor.remixoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.selrelor.remixoffline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (currentMap || cacheMap.hasItem(key))) {
                    long progressBytes = intent.getLongExtra("com.selrelor.remixoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.selrelor.remixoffline.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.selrelor.remixoffline.extra.TO_PATH");
                    // Keeps only the last path segment for the notification text. For example,
                    // "/cache/a/b.mp3" becomes "b.mp3". A backslash is looked for only when there
                    // is no '/'.
                    String fileName = "";
                    if (path != null) {
                        fileName = path;
                        int slashPos = fileName.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = fileName.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            fileName = fileName.substring(slashPos + 1);
                        }
                    }
                    // The builder is shared, and the id is the one download() passes to
                    // startForeground, so each progress event replaces the foreground notification
                    // in place rather than adding a new one.
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false);
                    Notification notification = builder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.selrelor.remixoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selrelor.remixoffline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (currentMap || cacheMap.hasItem(key))) {
                    cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    // The same guard as in DOWNLOADED, so activeDownloads drops only for downloads
                    // this service was counting.
                    if (currentMap || isPendingDownload(key)) {
                        removePendingDownload(key);
                        endDownload();
                    }
                }
            }
            else if ("com.selrelor.remixoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selrelor.remixoffline.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && (currentMap || cacheMap.hasItem(key))) {
                    cacheMap.setState(key, CacheItem.CacheState.ERROR);
                    // A non-empty message travels in the FILE extra, the same key that
                    // broadcastError fills with an empty string.
                    String errorMessage = intent.getStringExtra("com.selrelor.remixoffline.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.selrelor.remixoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.selrelor.remixoffline.extra.FILE", errorMessage);
                        localBroadcaster.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (currentMap || isPendingDownload(key)) {
                        removePendingDownload(key);
                        endDownload();
                    }
                }
            }
        }
    }


    /**
     * Handles save results. Each action acts only when FILENAME matches savingFileName and then
     * clears it, so a later save of the same name can start and any queued load begins.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrelor.remixoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String bundleFileName = intent.getStringExtra("com.selrelor.remixoffline.extra.FILENAME");
                if ((bundleFileName != null) && (bundleFileName.equals(savingFileName))) {
                    // lastSaveTime moves only on success. After a cancelled or failed save,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(bundleFileName);
                    savingFileName = "";
                    // If a load was queued, start it now that the save has completed.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // loadCache already clears queuedFileName when it starts that file. The
                        // assignment below also clears it when loadCache returned early because
                        // the same name was already loading.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.selrelor.remixoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String bundleFileName = intent.getStringExtra("com.selrelor.remixoffline.extra.FILENAME");
                if ((bundleFileName != null) && (bundleFileName.equals(savingFileName))) {
                    broadcastCancelled(bundleFileName);
                    savingFileName = "";
                    // If a load was queued, start it now that the save has been cancelled.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.selrelor.remixoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String bundleFileName = intent.getStringExtra("com.selrelor.remixoffline.extra.FILENAME");
                if ((bundleFileName != null) && (bundleFileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    // If a load was queued, start it now that the save has failed.
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles load results. LOADED either merges a file requested through requestLoad into the
     * current map or adopts the current file's freshly loaded map. The other actions report
     * failures only for the tracked load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrelor.remixoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String bundleFileName = intent.getStringExtra("com.selrelor.remixoffline.extra.FILENAME");
                if (bundleFileName == null || bundleFileName.length() <= 0) {
                    // Do nothing.
                }
                else {
                    // The flag is set only by requestLoad, whose loads are not tracked through
                    // loadingFileName.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.selrelor.remixoffline.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        boolean loadedFile = false;
                        // The current file is never merged into itself.
                        if ((bundleFileName.length() > 0) && (!bundleFileName.equals(currentFileName))) {
                            // The loaded map is looked up in the static registry under the file's
                            // name. If none is registered, loadedFile stays false and no LOADED
                            // broadcast is sent.
                            AudioCacheMap newMap = getCacheMap(bundleFileName);
                            if (newMap != null) {
                                loadedFile = true;
                                // The adopted map gets this service's callbacks so its deletions
                                // and status changes are reported here.
                                newMap.deleteCallback = mapDeleteCallback;
                                newMap.statusListener = statusCallback;
                                if (newMap != cacheMap) {
                                    if (cacheMap != null) {
                                        // Merge the current items into the loaded map, then
                                        // switch to it.
                                        newMap.mergeFrom(cacheMap);
                                    }
                                }
                                cacheMap = newMap;
                                // Keep the merged map under the current file name.
                                registerCacheMap(currentFileName, cacheMap);
                                // Delete the merged file without broadcasting any result.
                                File oldFile = getFileStreamPath(bundleFileName);
                                // Deletion runs in the background and its result is ignored. The
                                // map was already merged, so a leftover file would only be merged
                                // again if requested.
                                String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onFinished(boolean success) {
                                            // Nothing to do once the file is deleted.
                                        }
                                    });
                                    fileDeleteTask.execute(oldPath);
                                }
                                // Flagging the file makes requestLoad skip it from now on, because
                                // its contents now live in the current file.
                                markNotFound(AudioCacheService.this, bundleFileName);
                                if ((bundleFileName.length() > 0) && (cacheMaps != null)) {
                                    // The merged file is gone, so drop its map.
                                    cacheMaps.remove(bundleFileName);
                                }
                            }
                        }
                        if(loadedFile) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(bundleFileName);
                        }
                    }
                    else if (bundleFileName.equals(currentFileName)) {
                        // If the loader registered no map, openCache creates an empty one and
                        // calls loadCache. That call does nothing, because loadingFileName still
                        // equals this name until it is cleared below.
                        openCache(bundleFileName, true);
                        // The loaded file is no longer queued.
                        if (bundleFileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marking a change makes hasUnsavedChanges true, so the merged result is
                        // written at the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        // Tell listeners that the load has been completed.
                        broadcastLoaded(bundleFileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.selrelor.remixoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String bundleFileName = intent.getStringExtra("com.selrelor.remixoffline.extra.FILENAME");
                if ((bundleFileName != null) && (bundleFileName.equals(loadingFileName))) {
                    broadcastCancelled(bundleFileName);
                    loadingFileName = "";
                }
            }
            else if ("com.selrelor.remixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String bundleFileName = intent.getStringExtra("com.selrelor.remixoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selrelor.remixoffline.extra.MERGE_AND_DELETE", false);
                // A merge request whose file is missing is only flagged, with no error broadcast.
                // Without the flag, an error is reported only for the tracked load.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, bundleFileName);
                }
                else if ((bundleFileName != null) && (bundleFileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.selrelor.remixoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String bundleFileName = intent.getStringExtra("com.selrelor.remixoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.selrelor.remixoffline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without flagging the file, so requestLoad
                // can ask for it again.
                if (!mergeAndDelete && (bundleFileName != null) && (bundleFileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selrelor.remixoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.selrelor.remixoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.selrelor.remixoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.selrelor.remixoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.selrelor.remixoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Do nothing.
                            }
                        }
                    }
                    // If FileDownloaderReceiver found the key in the current map, it removed the
                    // pending entry before starting the updater. Such a key therefore lands in the
                    // else branch, which only repeats the DOWNLOADED broadcast.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        endDownload();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.selrelor.remixoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selrelor.remixoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        endDownload();
                    }
                }
            }
            else if ("com.selrelor.remixoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selrelor.remixoffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        endDownload();
                    }
                }
            }
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Make sure onRebind() will be called by returning true.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // API 26 and above need the "audio_cache" channel before the builder's notifications can
        // be shown. It is low importance, hidden on the lock screen, and has no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replace a missing or placeholder cache map with a new one.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        }
        // The field initializer could not pass statusCallback, which is declared after cacheMap,
        // so the listener is attached here.
        cacheMap.statusListener = statusCallback;
        // Register the downloader, saver, loader and updater receivers, if they haven't been already.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrelor.remixoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.selrelor.remixoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.selrelor.remixoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.selrelor.remixoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.selrelor.remixoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrelor.remixoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.selrelor.remixoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.selrelor.remixoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save tracked, so the first startSaving is not blocked by a stale
                // name.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrelor.remixoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.selrelor.remixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.selrelor.remixoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.selrelor.remixoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load tracked, so loadCache accepts any non-empty name.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.selrelor.remixoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.selrelor.remixoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.selrelor.remixoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The START and SET_ITEM actions only start the service and change nothing else.
        String action = intent.getAction();
        if (action.equals("com.selrelor.remixoffline.AudioCache.action.START")) {
        }
        else if (action.equals("com.selrelor.remixoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.selrelor.remixoffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaving ignores the empty name and nothing is saved.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.selrelor.remixoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is newer than
            // lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.selrelor.remixoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.selrelor.remixoffline.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        }
        else if (action.equals("com.selrelor.remixoffline.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.selrelor.remixoffline.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.selrelor.remixoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selrelor.remixoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selrelor.remixoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selrelor.remixoffline.extra.AUTOPLAY_INTENT");
            download(fromUrl, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.selrelor.remixoffline.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.selrelor.remixoffline.extra.FROM_URI");
            deleteCachedFile(fromUrl);
        }
        // Don't restart the service if it gets killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onDestroy() {
        // Unregister the receivers used to listen for completion of asynchronous tasks.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are gone by now and savingFileName was just cleared, so this final save
        // can always start, but its result is no longer received by this instance.
        saveIfChanged();
        // Make sure the current cache map no longer has a reference to this service's callbacks.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }


    /**
     * Stores a cache map under the given file name, or removes the entry if the map is null.
     *
     * @param fileName The key to add the map under.
     * @param newMap The new cacheMap instance for that key, or null to remove it.
     */
    public static void registerCacheMap(final String fileName, final AudioCacheMap newMap) {
        // Null or empty names are ignored. ConcurrentHashMap does not accept null values, so a
        // null map means removal.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (newMap != null) {
                    cacheMaps.put(fileName, newMap);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns the AudioCacheMap stored under a given file name.
     *
     * @param fileName The file name the map was stored under.
     * @return The stored AudioCacheMap, or null if none is stored under that name.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        // Returns null before any map has been registered and for null or empty names.
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(fileName);
        }
        else {
            return null;
        }
    }


    /**
     * For example, with lastChangeTime 1000 and lastSaveTime 900 the current map is saved. Saving
     * a second time before the first save reports back is blocked by startSaving's savingFileName
     * check.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }


    /**
     * Stored as the boolean "notfound_" plus the file name in the "AudioCacheService" preferences.
     * apply() writes it in the background, and requestLoad reads it.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }


    /**
     * Makes fileName current. It either reuses the registered map, optionally merging the current
     * items into it, or registers a new empty map and starts loading it. The loader's LOADED
     * result comes in a later callback, by which time currentFileName already holds the new name.
     */
    private void openCache(final String fileName, boolean cacheMapChanged) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            // No map is held for this file yet, so create one and load it from storage.
            cacheMap = new AudioCacheMap(mapDeleteCallback);
            cacheMap.statusListener = statusCallback;
            registerCacheMap(fileName, cacheMap);
            loadCache(fileName);
        }
        else {
            // Reuse the held map and attach this service's callbacks to it.
            newMap.deleteCallback = mapDeleteCallback;
            newMap.statusListener = statusCallback;
            // switchToFile passes false after saving the old file, so the new file's map is taken
            // as it is. The loader receiver passes true to keep items from the map being replaced.
            if (cacheMapChanged && (cacheMap != null) && (newMap != cacheMap)) {
                // Merge the current map's items into the held map.
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFileName = fileName;
    }


    private boolean hasUnsavedChanges() {
        // Both timestamps start at 0, so this is false until the first status change.
        return (lastChangeTime > lastSaveTime);
    }


    private NotificationCompat.Builder notificationBuilder;
    /**
     * The builder is built once and shared by the foreground notification and the progress
     * updates. setContentText therefore changes it for every later build, and download() resets
     * the text to "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }



    final boolean isPendingDownload(String key) {
        // Safe to call with a null key or while no download is pending.
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // The set is created on first use and released again by removePendingDownload.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            // Dropping the empty set keeps the rule that an empty set is always represented by
            // null.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }


    // Timestamp of the last time that the cache was changed.
    private long lastChangeTime;

    // Timestamp of the last time the cache was saved to a file.
    private long lastSaveTime;


    /**
     * The current cacheMap is always written, even when fileName names another file. That other
     * name is then registered with the current items.
     */
    private void saveCache(final String fileName) {
        startSaving(fileName, cacheMap);
    }

    final void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selrelor.remixoffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrelor.remixoffline.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * The parameter shadows the cacheMap field. A save for a different name replaces
     * savingFileName, after which only that newer save's result is handled by the receiver.
     */
    private void startSaving(final String fileName, final AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if ((cacheMap != null) && (!fileName.equals(savingFileName))) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // Add the cache map to the static collection, so that the saver can find it.
                registerCacheMap(fileName, cacheMap);
                saveIntent.putExtra("com.selrelor.remixoffline.extra.FILENAME", fileName);
                savingFileName = fileName;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }


    /**
     * Listeners get the file name whose save or load was cancelled.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selrelor.remixoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrelor.remixoffline.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     * Sends an error with an empty FILE extra when no detail is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selrelor.remixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrelor.remixoffline.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     * FILE carries the item key and ERROR_MESSAGE the text, unlike the error forwarded by
     * FileDownloaderReceiver.
     */
    final void broadcastErrorFor(final String file, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.selrelor.remixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrelor.remixoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.selrelor.remixoffline.extra.FILE", file);
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     * Requests for the load already in flight are ignored. For example, loadCache("a") twice
     * starts a single loader until a result clears loadingFileName. The loader is started with
     * startService, not as a foreground service.
     */
    final void loadCache(final String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.selrelor.remixoffline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            // A file that is being loaded is no longer queued.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }


    /**
     * Sent for both normal loads and merge-and-delete loads, naming the file that was read.
     */
    final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selrelor.remixoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrelor.remixoffline.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }


    public final void setProgress(String key, int value) {
        // This does nothing while no map is attached, for example after onDestroy.
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }

    /**
     * Stores a cached track's playback (cue) position; the screens pass 0 to reset it.
     */
    public final void setPlaybackPosition(String key, int position) {
        setProgress(key, position);
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        // A state change reaches statusCallback only through the map's listener, which is attached
        // when the map is adopted.
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }


    // Reports the result of deleting a cached file.
    private AudioCacheMap.CacheMapDeleteCallback mapDeleteCallback = new AudioCacheMap.CacheMapDeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            // On success, listeners get DELETED with the key and path. On failure, the error names
            // the key and includes the path in the message.
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            }
            else {
                AudioCacheService.this.broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * mapDeleteCallback is declared above this field, so it is already set when this initializer
     * runs.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);
    /**
     * Attached to each map the service adopts in onCreate, openCache and the merge path. Each
     * change is broadcast and then forwarded to statusListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Record the time that the status has changed in order to determine whether
            // the cache file has been modified since it was last saved.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state.name());
            // Pass the status change on to the attached listener, if there is one.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    private StatusListener statusListener;


    final void broadcastStatusChange(String key, String stateName) {
        Intent intent = new Intent();
        intent.setAction("com.selrelor.remixoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrelor.remixoffline.extra.STATUS", stateName);
        // The state goes out as its enum name in STATUS, and the key goes in FILE.
        intent.putExtra("com.selrelor.remixoffline.extra.FILE", key);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Starts a merge-and-delete load of the given cache file, unless it is the current file
     * or has already been marked as not found.
     *
     * @param fileName The name of the cache file to merge into the current one.
     */
    public final void requestLoad(final String fileName) {
        if (fileName.length() > 0) {
            boolean failed = false;
            if (fileName.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    // The flag is written by markNotFound when a merge load has consumed or failed
                    // to find the file.
                    failed = sp.getBoolean("notfound_" + fileName, false);
                }
            }
            if ((!failed) && (!fileName.equals(currentFileName))) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.selrelor.remixoffline.extra.FILENAME", fileName);
                // The flag sends the result through the merge-and-delete branch. Because
                // loadingFileName is not set, the load is not tracked and does not block
                // loadCache.
                loadIntent.putExtra("com.selrelor.remixoffline.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }


    public final void switchToFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // Switching to the already open file changes nothing.
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    // There is no current file yet, so there is nothing to save before switching.
                    openCache(fileName, true);
                    return;
                }
                // Save the current map before switching to the new file.
                registerCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // With no map attached, the new file is opened without saving anything first.
            openCache(fileName, false);
        }
    }

    public final boolean queueDownload(String key) {
        // Queues a download without overwriting an existing file and without autoplay.
        return download(key, false, false, null);
    }

    /**
     * Returns true at once for a key that is already pending, without changing the count. The
     * service enters the foreground before the key or storage is checked; a call that starts no
     * download lowers the count again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            // This download is already in progress.
            return true;
        }
        // Keep the service in the foreground while downloads are running.
        Notification notification = getNotificationBuilder().setContentText("").build();
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            // If the file has already been downloaded, report it instead of downloading it again.
            if (!overwrite && cacheMap.isInCache(key)) {
                String dataPath = cacheMap.getPath(key);
                if (new File(dataPath).exists()) {
                    // A cached item whose file still exists is marked READY and reported as
                    // ALREADY_IN_CACHE. endDownload then balances the increment made above.
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.selrelor.remixoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selrelor.remixoffline.extra.FROM_URI", key);
                    intent.putExtra("com.selrelor.remixoffline.extra.TO_PATH", dataPath);
                    localBroadcaster.sendBroadcast(intent);
                    endDownload();
                    return true;
                }
            }
            // Downloads need the cache storage to be available.
            if (!CachePolicy.isStorageAvailable()) {
                endDownload();
                return false;
            }
            // The key is QUEUED until the downloader's DOWNLOADING broadcast moves it on.
            cacheMap.setState(key, CacheItem.CacheState.QUEUED);
            // Make sure the cache directory exists.
            new File(cacheMap.getDirectory()).mkdirs();
            // The new path is stored in the map before the request is built, so getPath below
            // returns it and later lookups point at the downloaded file.
            String dataPath = cacheMap.createPath(key);
            cacheMap.setPath(key, dataPath);
            Intent downloaderIntent = new Intent(this, FileDownloader.class);
            downloaderIntent.putExtra("com.selrelor.remixoffline.extra.FROM_URI", key);
            downloaderIntent.putExtra("com.selrelor.remixoffline.extra.TO_PATH", cacheMap.getPath(key));
            downloaderIntent.putExtra("com.selrelor.remixoffline.extra.ACCEPT_HEADER", "audio/*");
            downloaderIntent.putExtra("com.selrelor.remixoffline.extra.AUTOPLAY", autoplay);
            downloaderIntent.putExtra("com.selrelor.remixoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloaderIntent.putExtra("com.selrelor.remixoffline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloaderIntent.putExtra("com.selrelor.remixoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloaderIntent.putExtra("com.selrelor.remixoffline.extra.OVERWRITE", false);
            ArrayList<String> unsupportedMimeTypes = new ArrayList<>();
            unsupportedMimeTypes.add("text/html");
            downloaderIntent.putStringArrayListExtra("com.selrelor.remixoffline.extra.UNACCEPTABLE_MIME_TYPES", unsupportedMimeTypes);
            startService(downloaderIntent);
            // The key becomes pending only after the downloader was started, so a repeat call for
            // the same key returns early without counting it twice.
            addPendingDownload(key);
            return true;
        }
        else {
            // A missing map or an empty key starts nothing, and endDownload undoes the increment.
            endDownload();
            return false;
        }
    }

    /**
     * Lowers activeDownloads for a download that ends, clamped at zero so extra completion events
     * cannot push the count negative. When the last download ends, the cache is saved once and the
     * foreground notification is removed, since true is passed to stopForeground.
     */
    private void endDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }


    final void broadcastDownloading(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.selrelor.remixoffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrelor.remixoffline.extra.FROM_URI", key);
        intent.putExtra("com.selrelor.remixoffline.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     * Sent for both current-file downloads and those recorded by AudioCacheUpdater.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.selrelor.remixoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrelor.remixoffline.extra.FROM_URI", key);
        intent.putExtra("com.selrelor.remixoffline.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }


    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            // This only sets the flag on the current map and leaves the file on disk alone.
            cacheMap.setDownloaded(key, downloaded);
        }
    }


    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The pending set and activeDownloads change
     * only when a CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getState(key);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent downloaderIntent = new Intent("com.selrelor.remixoffline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.selrelor.remixoffline.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.selrelor.remixoffline.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.selrelor.remixoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                this.startService(downloaderIntent);
            }
        }
    }


    public final boolean deleteCachedFile(final String key) {
        // Returns false when storage is unavailable, the key is empty or no map is attached.
        if ((cacheMap != null) && (key != null) && (key.length() > 0) && (CachePolicy.isStorageAvailable())) {
            if (cacheMap.isInCache(key)) {
                final String path = cacheMap.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    // Deletion runs in the background, so true means only that deletion was
                    // started. The callback later resets the item or reports the failure.
                    if (new File(path).exists()) {
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                // Reset the item on success, otherwise report the failure.
                                if (success) {
                                    cacheMap.setDownloaded(key, false);
                                    cacheMap.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fileDeleteTask.execute(path);
                        return true;
                    }
                    // If the file doesn't exist, just reset the download status.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }


    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.selrelor.remixoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selrelor.remixoffline.extra.FROM_URI", key);
        intent.putExtra("com.selrelor.remixoffline.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }


    /**
     * With no map attached, these lookups return CacheItem.empty(), false or "" rather than null.
     */
    public final CacheItem getCacheItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }


    public final boolean hasItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }


    public final boolean isInCache(final String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.isInCache(fromUrl);
        }
        return false;
    }


    public final String getCachedPath(final String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUrl);
        }
        return "";
    }

}
