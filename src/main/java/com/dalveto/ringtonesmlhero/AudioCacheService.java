/*
 * Keeps an in-memory map from sound URLs to local files for the currently selected cache file, and
 * coordinates separate helper services that download sounds and load, save and update cache files.
 * Requests arrive as intents through onStartCommand or as direct calls through the bound binder.
 * Work is handed to the helpers with startService, and their results come back as local broadcasts
 * to four inner receivers that onCreate registers and onDestroy removes. The receivers and public
 * methods share the active map in cache, currentFilename, a static filename-to-map registry, and a
 * queued-URL set with a counter that decides when the foreground download notification ends and a
 * pending save runs. Change and save timestamps decide whether a save is needed.
 */
package com.dalveto.ringtonesmlhero;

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
 * Sound file caching service, implementing {@link AudioCacheApi}.
 * Other components can drive it by sending intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose map is held in cache; empty until setCurrentFile or switchCache
     * sets it. It is the default for SAVE_CACHE and LOAD_CACHE and tags each download, so
     * receivers can tell whether a result belongs to the active map.
     */
    private String currentFilename = "";
    /**
     * When non-empty, the saver receiver loads this file once the in-flight save ends; loadFile
     * and the loader receiver clear it when that file is requested or loaded.
     */
    private String pendingFilename = "";
    /**
     * File currently being written by AudioCacheSaver. startSave drops a second request for the
     * same name, and the saver receiver acts only on results whose FILENAME matches it, then
     * resets it to "".
     */
    private String savingFilename;
    /**
     * File currently being read by AudioCacheLoader. loadFile skips a request for this name, and
     * the loader receiver acts on plain results only when they match it.
     */
    private String loadingFilename;
    /**
     * Downloads counted as in flight. download() increments it; a counted DOWNLOADED, CANCELLED or
     * ERROR result decrements it, and at zero or below it is clamped to 0, a pending save starts
     * and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight; null rather than empty, because each receiver drops the set
     * when its last URL is removed, so every reader checks for null.
     */
    private Set<String> queuedUrls;
    /**
     * Wall-clock milliseconds of the last status change or merge; compared with lastSaveTime by
     * hasPendingChanges.
     */
    private long lastChangeTime;
    /**
     * Wall-clock milliseconds at which the last matching SAVED result arrived.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update rebuilds the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Used both to receive helper results and to send this service's own broadcasts; set in
     * onCreate, so broadcasts need onCreate to have run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null means registered: onCreate registers only when null and onDestroy unregisters and
     * nulls it; the three fields below follow the same rule.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The active map. onDestroy sets it to null, which is why the public accessors check it before
     * use.
     */
    AudioCacheMap cache;
    /**
     * When set, receives each status change right after the local STATUS_CHANGE broadcast.
     */
    private CacheStatusCallback externalStatusListener;
    /**
     * Static, so maps outlive a single service instance in the same process; keyed by cache
     * filename and created lazily by registerCache. ConcurrentHashMap rejects null keys and
     * values, so registerCache filters both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Attached to every map this service creates or adopts; turns a map's delete result into a
     * DELETED broadcast, or an ERROR broadcast naming the path that could not be deleted.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleted(String fromUrl, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUrl, toPath);
            } else {
                broadcastError(fromUrl,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Each status change stamps lastChangeTime first, which makes hasPendingChanges true, so every
     * status change marks the cache as needing a save before anyone is told.
     */
    private CacheStatusCallback statusListener = new CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String fromUrl, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dalveto.ringtonesmlhero.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalveto.ringtonesmlhero.extra.STATUS", status.name());
            intent.putExtra("com.dalveto.ringtonesmlhero.extra.FILE", fromUrl);
            localBroadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fromUrl, status);
            }
        }
    };

    /**
     * A map exists from construction, but without a status callback; onCreate attaches
     * statusListener.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(deleteCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service, giving the client
        // direct access to the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // passed to the builder in getNotificationBuilder, or the download notification has no
        // channel on newer devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    name,
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so
            // frequent progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the EMPTY constant is replaced with a fresh map, so later writes never
        // land in the EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusCallback = statusListener;

        // Listens for all five downloader outcomes; results are sorted by action inside
        // FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            // Register for FileDownloader broadcasts
            IntentFilter downloaderFilter = new IntentFilter("com.dalveto.ringtonesmlhero.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dalveto.ringtonesmlhero.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dalveto.ringtonesmlhero.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dalveto.ringtonesmlhero.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dalveto.ringtonesmlhero.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            // Register for AudioCacheSaver broadcasts
            IntentFilter saverFilter = new IntentFilter("com.dalveto.ringtonesmlhero.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dalveto.ringtonesmlhero.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dalveto.ringtonesmlhero.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clears any saving marker so a stale name cannot block the first save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Register receiver for AudioCacheLoader broadcasts
            IntentFilter loaderFilter = new IntentFilter("com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Clears any loading marker so a stale name cannot block the first load.
                loadingFilename = "";
            }
        }
        // Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts to record
        // downloads into cache files other than the current one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dalveto.ringtonesmlhero.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dalveto.ringtonesmlhero.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dalveto.ringtonesmlhero.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no helper result can arrive after cache is nulled
        // below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is nulled: startSave returns early for a null map, which would
        // lose unsaved changes.
        saveIfChanged();

        // The map may stay in the static registry, so its callbacks are detached to stop it
        // calling into a destroyed service; switchCache reattaches them if it is adopted again.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.dalveto.ringtonesmlhero.AudioCache.action.START")) {
            // Starting the service needs no further work
        } else if (action.equals("com.dalveto.ringtonesmlhero.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename; if both are empty,
            // startSave ignores the request.
            String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dalveto.ringtonesmlhero.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dalveto.ringtonesmlhero.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadFile ignores an empty name and a name already being loaded.
            loadFile(filename);
        } else if (action.equals("com.dalveto.ringtonesmlhero.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.dalveto.ringtonesmlhero.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalveto.ringtonesmlhero.extra.OVERWRITE", false);
            boolean autoplayIfReady = intent.getBooleanExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not reported back to the sender.
            download(fromUrl, overwrite, autoplayIfReady, autoplayIntent);
        } else if (action.equals("com.dalveto.ringtonesmlhero.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI");
            deleteCached(fromUrl);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver anything.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes onRebind get called for later clients.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes onRebind get called for later clients
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * filename must be non-null; an empty name is ignored. When no file was current, the items
     * already collected move under the new name by merging; otherwise the old map is registered
     * and saved before switching without a merge.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    // Already current
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // No previous file, keep the current items under the new name
                    switchCache(filename, true);
                    return;
                }
                // Save the previous one before switching
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /**
     * If the registry has no map for filename, a fresh map is made (optionally seeded from the
     * previous one), registered, and a load from disk starts; the loader's LOADED result then
     * calls this again with merge on. If a map is registered, it is adopted in place.
     */
    private void switchCache(String filename, boolean merge) {
        // Get the corresponding cache, if it exists in memory
        AudioCacheMap nextCache = getCacheMap(filename);
        if (nextCache == null) {
            // Kept because cache is replaced on the next line and may still be merged from.
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(deleteCallback);
            cache.statusCallback = statusListener;
            if (merge) {
                cache.mergeFrom(previous);
            }
            registerCache(filename, cache);
            // The load runs asynchronously; until LOADED arrives, the registered map holds only
            // the merged or empty items.
            loadFile(filename);
        } else {
            // A registered map may have had its callbacks cleared by an earlier onDestroy, so both
            // are reattached before use.
            nextCache.deleteListener = deleteCallback;
            nextCache.statusCallback = statusListener;
            // The identity check stops a map from being merged into itself.
            if (merge && cache != null && nextCache != cache) {
                nextCache.mergeFrom(cache);
            }
            cache = nextCache;
        }
        currentFilename = filename;
    }

    public final boolean downloadFile(String fromUrl) {
        // Same as download without overwrite or autoplay.
        return download(fromUrl, false, false, null);
    }

    /**
     * Returns true when the URL is already queued, already cached with its file present, or a
     * download was started; false when there is no map, the URL is null or empty, or the cache is
     * unavailable.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplayIfReady, PendingIntent autoplayIntent) {
        if (isQueued(url)) {
            return true;
        }
        // Built before the checks but used only if startForeground is reached; the content text
        // stays blank until the first PROGRESS result.
        Notification notification = getNotificationBuilder().setContentText("").build();
        if (cache != null && url != null && url.length() > 0) {
            // An entry is reused only if its file still exists on disk; an entry whose file has
            // gone falls through and is downloaded again.
            if (!overwrite && cache.isInCache(url)) {
                String localPath = cache.getPath(url);
                if (new File(localPath).exists()) {
                    // Setting READY goes through statusListener, so it also stamps lastChangeTime
                    // and sends STATUS_CHANGE.
                    cache.setStatus(url, CacheItem.CacheItemStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dalveto.ringtonesmlhero.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", url);
                    intent.putExtra("com.dalveto.ringtonesmlhero.extra.TO_PATH", localPath);
                    localBroadcastManager.sendBroadcast(intent);
                    // No download is needed, so autoplay fires at once; a cancelled PendingIntent
                    // is ignored.
                    if (autoplayIfReady && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException canceledException) {
                            // Ignore the cancel exception
                        }
                    }
                    return true;
                }
            }
            if (CacheSettings.isCacheAvailable()) {
                // QUEUED is set before the downloader starts, so cancelDownload can already act on
                // this URL.
                cache.setStatus(url, CacheItem.CacheItemStatus.QUEUED);
                File cacheDir = new File(cache.getDirectory());
                // mkdirs returns false both on failure and when the directory exists; the result
                // is not checked.
                cacheDir.mkdirs();
                // The new path is stored in the map and read back for TO_PATH, so the map and the
                // downloader agree on the target file.
                String localPath = cache.createPath(url);
                cache.setPath(url, localPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", url);
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", autoplayIfReady);
                // The tag is the file current at start time, which lets FileDownloaderReceiver
                // route the result to the right cache file even after a switch.
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides the reuse check above; the downloader
                // receives false here.
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.OVERWRITE", false);
                // text/html is passed as a MIME type the downloader is told not to accept.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dalveto.ringtonesmlhero.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The counter is raised and the notification shown before the downloader starts,
                // so a fast result cannot decrement below the request it belongs to.
                activeDownloads++;
                // The same id is used for progress updates and by stopForeground, so one
                // notification is shown, updated and removed.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addQueued(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the URL has an entry in an available cache. An existing file is deleted
     * asynchronously and the entry reset on success; a missing file resets the entry immediately.
     */
    public final boolean deleteCached(String fromUrl) {
        boolean found = false;
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            if (CacheSettings.isCacheAvailable() && cache.isInCache(fromUrl)) {
                final String localPath = cache.getPath(fromUrl);
                if (localPath != null && localPath.length() > 0) {
                    File localFile = new File(localPath);
                    if (localFile.exists()) {
                        final String url = fromUrl;
                        // The map that holds the entry now, even if the file switches or the
                        // service goes before the delete completes.
                        final AudioCacheMap map = cache;
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    map.setDownloaded(url, false);
                                    map.setStatus(url, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(url, localPath);
                                } else {
                                    broadcastError(url,
                                            getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        });
                        fileDeleteTask.execute(localPath);
                        return true;
                    } else {
                        // The file is already gone, so only the entry is reset: not downloaded and
                        // READY.
                        cache.setDownloaded(fromUrl, false);
                        cache.setStatus(fromUrl, CacheItem.CacheItemStatus.READY);
                    }
                }
                // Reached also when the stored path is empty; the entry still counts as found.
                found = true;
            }
        }
        return found;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; counters and queue are adjusted later, when
     * the downloader's CANCELLED result reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUrl) {
        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.CacheItemStatus status = cache.getStatus(fromUrl);
            if (status == CacheItem.CacheItemStatus.QUEUED
                    || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent("com.dalveto.ringtonesmlhero.FileDownloader.action.CANCEL",
                        null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", fromUrl);
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * With no map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String fromUrl) {
        if (cache != null) {
            return cache.getItem(fromUrl);
        }
        return CacheItem.empty();
    }

    public final void setItemProgress(String fromUrl, int progress) {
        if (cache != null) {
            cache.setProgress(fromUrl, progress);
        }
    }

    public final void setItemDownloaded(String fromUrl, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUrl, downloaded);
        }
    }

    public final void setItemState(String fromUrl, CacheItem.CacheItemStatus cacheItemStatus) {
        if (cache != null) {
            // Status changes go through statusListener, marking the cache as changed.
            cache.setStatus(fromUrl, cacheItemStatus);
        }
    }

    public final boolean isTracked(String fromUrl) {
        if (cache != null) {
            return cache.isTracked(fromUrl);
        }
        return false;
    }

    public final boolean isInCache(String fromUrl) {
        if (cache != null) {
            return cache.isInCache(fromUrl);
        }
        return false;
    }

    /**
     * With no map, returns "" rather than null.
     */
    public final String getCachePath(String fromUrl) {
        if (cache != null) {
            return cache.getPath(fromUrl);
        }
        return "";
    }

    /**
     * A null map removes the name's entry; a null or empty name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap == null) {
                    cacheMaps.remove(filename);
                } else {
                    cacheMaps.put(filename, cacheMap);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, the registry has not been created, or nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * False for a null URL or when no URLs are queued.
     */
    final boolean isQueued(String url) {
        boolean retval = false;
        if (queuedUrls != null) {
            retval = url != null && queuedUrls.contains(url);
        }
        return retval;
    }

    /**
     * Created lazily because receivers set the field to null when the set empties.
     */
    private void addQueued(String url) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(url);
    }

    /**
     * Saves the current file only when a change is newer than the last completed save; startSave
     * also ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFilename, cache);
        }
    }

    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Example: a status change stamped 5000 after a save stamped 4000 gives true; the next SAVED
     * result, stamped 6000, makes it false. A cancelled or failed save leaves lastSaveTime
     * unchanged, so changes stay pending.
     */
    private boolean hasPendingChanges() {
        // Changed since the last completed save
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A name equal to loadingFilename is skipped, so the same file is not loaded twice while a
     * load is in flight; the loader receiver resets the marker.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalveto.ringtonesmlhero.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // If this file is next up, clear it.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Writes notfound_<filename> into this service's private preferences; requestMergeAndDelete
     * reads it to skip files already known to be missing. apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under filename before starting the saver, so getCacheMap returns it for
     * that name during the save. ContextCompat.startForegroundService uses the foreground variant
     * only from API 26, where the started service must promote itself promptly.
     */
    private void startSave(String filename, AudioCacheMap audioCache) {
        if (filename == null || filename.length() <= 0 || audioCache == null) {
            return;
        }
        // At most one save per name at a time: a repeat request is dropped, not queued. A
        // different name replaces savingFilename, so only that newer save's results are then
        // accepted.
        if (filename.equals(savingFilename)) {
            // Already being saved
            return;
        } else {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename,audioCache);
            intent.putExtra("com.dalveto.ringtonesmlhero.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE, so the loader receiver
     * folds it into the current map; skipped for the current file and for files marked not found.
     * filename must be non-null.
     */
    public final void requestMergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.FILENAME", filename);
                intent.putExtra("com.dalveto.ringtonesmlhero.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * An ERROR broadcast with an empty FILE and no message, used when no specific text is
     * available.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.dalveto.ringtonesmlhero.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalveto.ringtonesmlhero.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast naming the URL and carrying the message text.
     */
    final void broadcastError(String fromUrl, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dalveto.ringtonesmlhero.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalveto.ringtonesmlhero.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dalveto.ringtonesmlhero.extra.FILE", fromUrl);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED broadcast with the source URL and the local path.
     */
    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalveto.ringtonesmlhero.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dalveto.ringtonesmlhero.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED broadcast with the source URL and the removed local path.
     */
    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalveto.ringtonesmlhero.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dalveto.ringtonesmlhero.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED broadcast naming the cache file that was loaded or merged.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalveto.ringtonesmlhero.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalveto.ringtonesmlhero.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * CANCELLED broadcast naming the cache file whose load or save was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalveto.ringtonesmlhero.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalveto.ringtonesmlhero.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Created on first use with the "audio_cache" channel; only-alert-once and ongoing keep
     * progress updates from re-alerting and from being swiped away.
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

    // Returns the part of the path after the last '/' (or '\')
    private static String getFilePart(String path) {
        if (path == null) {
            return "";
        }
        // '/' is tried first and '\' only when there is no '/'. Examples: "x/y/z.mp3" gives
        // "z.mp3", "C:\t\a.ogg" gives "a.ogg", "name" is returned unchanged, and "dir/" gives "".
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    /**
     * Handles FileDownloader results. A result belongs to the current map if it was tagged with
     * currentFilename or its URL is tracked there. Of the other results, DOWNLOADED is forwarded
     * to its own cache file, and CANCELLED and ERROR only end their download's count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.AUDIO_CACHE_FILENAME");
            // False when the result carries no tag, so such results are handled only if the map
            // tracks their URL.
            final boolean fromCurrentCache = filename != null && filename.equals(currentFilename);
            Notification notification;
            // DOWNLOADING is tested in its own if; the chain below starts again with DOWNLOADED,
            // and since an intent has one action, at most one branch runs.
            if ("com.dalveto.ringtonesmlhero.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && (fromCurrentCache || cache.isTracked(fromUrl))) {
                    final String toPath = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.TO_PATH");
                    cache.setStatus(fromUrl, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Marks the URL as queued even when this service did not start the download,
                    // so its end is counted too; the clamp at zero keeps activeDownloads from
                    // going negative.
                    addQueued(fromUrl);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.dalveto.ringtonesmlhero.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI", fromUrl);
                    downloadingIntent.putExtra("com.dalveto.ringtonesmlhero.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.dalveto.ringtonesmlhero.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (fromCurrentCache || cache.isTracked(fromUrl)) {
                        final String toPath = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.TO_PATH");
                        cache.setDownloaded(fromUrl, true);
                        // The DOWNLOADED status stamps lastChangeTime, so the save triggered when
                        // the count reaches zero actually runs.
                        cache.setStatus(fromUrl, CacheItem.CacheItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                    // Ignore the cancel exception
                                }
                            }
                        }
                        // Must be computed before the URL is removed from the queue, or isQueued
                        // would already be false.
                        boolean countsTowardTotal = fromCurrentCache || isQueued(fromUrl);
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        if (countsTowardTotal) {
                            activeDownloads--;
                            // When the last counted download ends: clamp to 0, start a save if
                            // anything changed, and remove the foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The result was started under another cache file, so AudioCacheUpdater writes
                    // it into that file; this runs even when the URL is also tracked in the
                    // current map.
                    if (!fromCurrentCache) {
                        // Record the download in the cache file it was started from
                        final String toPath = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && fromUrl != null && fromUrl.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent downloadedIntent = new Intent("com.dalveto.ringtonesmlhero.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are carried along, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater's SAVED result can still start
                                // playback, unless the tracked branch above has started it.
                                downloadedIntent.putExtras(intent.getExtras());
                                if (cache.isTracked(fromUrl)) {
                                    downloadedIntent.putExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", false);
                                }
                            }
                            // KEY and PATH are the names AudioCacheUpdaterReceiver reads back from
                            // the updater's SAVED result.
                            downloadedIntent.putExtra("com.dalveto.ringtonesmlhero.extra.AUDIO_CACHE_FILENAME", filename);
                            downloadedIntent.putExtra("com.dalveto.ringtonesmlhero.extra.KEY", fromUrl);
                            downloadedIntent.putExtra("com.dalveto.ringtonesmlhero.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    downloadedIntent);
                        }
                    }
                }
            } else if ("com.dalveto.ringtonesmlhero.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0
                        && (fromCurrentCache || cache.isTracked(fromUrl))) {
                    // The int casts below hold only for sizes up to Integer.MAX_VALUE bytes.
                    // Example: 1048576 of 4194304 bytes shows a bar a quarter full.
                    long progress = intent.getLongExtra("com.dalveto.ringtonesmlhero.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.dalveto.ringtonesmlhero.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.TO_PATH");
                    String filePart = "";
                    if (toPath != null) {
                        filePart = getFilePart(toPath);
                    }
                    notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)contentLength, (int)progress,false)
                            .build();
                    // Same id as the foreground notification, so the progress replaces it rather
                    // than adding another.
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            } else if ("com.dalveto.ringtonesmlhero.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (fromCurrentCache || cache.isTracked(fromUrl)) {
                        // The status is updated only where the current map owns the URL; counting
                        // below is decided separately.
                        cache.setStatus(fromUrl, CacheItem.CacheItemStatus.CANCELLED);
                    }
                    // A download started under another cache file still ends here.
                    boolean countsTowardTotal = fromCurrentCache || isQueued(fromUrl);
                    if (countsTowardTotal) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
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
            } else if ("com.dalveto.ringtonesmlhero.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (fromCurrentCache || cache.isTracked(fromUrl)) {
                        // A specific message is forwarded when present; otherwise the generic
                        // error broadcast is sent.
                        cache.setStatus(fromUrl, CacheItem.CacheItemStatus.ERROR);
                        String error = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastError(fromUrl, error);
                        } else {
                            sendError();
                        }
                    }
                    // A download started under another cache file still ends here.
                    boolean countsTowardTotal = fromCurrentCache || isQueued(fromUrl);
                    if (countsTowardTotal) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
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

    /**
     * Handles AudioCacheLoader results: plain loads of the current file, and merge-and-delete
     * loads of another cache file that folds that file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            // A LOADED result either merges another file into the current one or, for a plain
            // load, adopts the loaded map for the current file.
            if ("com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalveto.ringtonesmlhero.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // The current file is excluded so a file is never merged into itself and
                        // then deleted.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Get the corresponding cache, if it exists in memory
                            AudioCacheMap nextCache = getCacheMap(filename);
                            if (nextCache != null) {
                                nextCache.deleteListener = deleteCallback;
                                nextCache.statusCallback = statusListener;
                                if (nextCache != cache && cache != null) {
                                    // The current map's entries go into the other file's map,
                                    // which then becomes the current map and is registered under
                                    // currentFilename.
                                    nextCache.mergeFrom(cache);
                                }
                                cache = nextCache;
                                registerCache(currentFilename, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs asynchronously and its result
                                // is ignored.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                // Use asynchronous delete, no callback
                                if (file.exists()) {
                                    FileDeleteTask fileDeleteTask =
                                            new FileDeleteTask(
                                                    new FileDeleteTask.FileDeleteCallback() {
                                                        @Override
                                                        public void onComplete(boolean success) {
                                                            // Nothing to do here
                                                        }
                                                    });
                                    fileDeleteTask.execute(filePath);
                                }
                                // Marked whether or not the delete succeeds, so
                                // requestMergeAndDelete will not ask for this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        // The merged-away file's map is dropped from the registry;
                                        // its entries now live in the current map.
                                        cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped so the merged map counts as changed and is saved later.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // If the registry now holds a different map for this name than cache, the
                        // entries in cache are merged into it and it becomes cache; if it is the
                        // same map, only callbacks are reattached.
                        switchCache(filename, true);
                        // If this file is next up, clear it.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Stamped so the merged result counts as a change and is saved later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FILENAME");
                // Only the load in flight is reported and cleared.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalveto.ringtonesmlhero.extra.MERGE_AND_DELETE", false);
                // For a merge request, the missing file is remembered so requestMergeAndDelete
                // skips it; markNotFound ignores a null or empty name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            } else if ("com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalveto.ringtonesmlhero.extra.MERGE_AND_DELETE", false);
                // A failed merge load is not marked, so a later requestMergeAndDelete may try
                // again.
                if (mergeAndDelete) {
                    // Do not mark not found
                } else if (filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFilename. Each outcome clears the
     * marker and then starts any pending load, so a load waits for the save in flight.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalveto.ringtonesmlhero.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime, clearing hasPendingChanges.
                    lastSaveTime = System.currentTimeMillis();
                    Intent linkedIntent = new Intent();
                    linkedIntent.setAction("com.dalveto.ringtonesmlhero.AudioCache.broadcast.SAVED");
                    linkedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    linkedIntent.putExtra("com.dalveto.ringtonesmlhero.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(linkedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadFile ignores an empty name, and pendingFilename is cleared after the
                        // request.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dalveto.ringtonesmlhero.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.dalveto.ringtonesmlhero.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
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
     * Handles AudioCacheUpdater results for downloads recorded into other cache files; KEY carries
     * the URL and PATH the local file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalveto.ringtonesmlhero.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.KEY");
                if (url != null && url.length() > 0) {
                    final String toPath = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.PATH");
                    boolean autoplayIfReady = intent.getBooleanExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY", false);
                    if (autoplayIfReady) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalveto.ringtonesmlhero.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                                // Ignore the cancel exception
                            }
                        }
                    }
                    // Finishes counting only if the URL is still queued. A URL the current map
                    // tracks was already removed and counted in FileDownloaderReceiver, so each
                    // queued URL is counted down once, whichever receiver sees it first.
                    if (isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
                            }
                        }
                        broadcastDownloaded(url, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not queued: the download was counted elsewhere, so only the DOWNLOADED
                        // broadcast is sent.
                        broadcastDownloaded(url, toPath);
                    }
                }
            } else if ("com.dalveto.ringtonesmlhero.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.KEY");
                if (url != null && url.length() > 0) {
                    // Cancelled updates send no broadcast; they only end the URL's place in the
                    // count.
                    if (isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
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
            } else if ("com.dalveto.ringtonesmlhero.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.dalveto.ringtonesmlhero.extra.KEY");
                if (url != null && url.length() > 0) {
                    // Failed updates likewise send no broadcast and only end the URL's place in
                    // the count.
                    if (isQueued(url)) {
                        if (queuedUrls != null) {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty()) {
                                queuedUrls = null;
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
