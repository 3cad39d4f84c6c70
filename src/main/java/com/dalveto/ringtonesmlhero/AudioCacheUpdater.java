/*
 * Marks one URL as downloaded in a cache index file on a background worker, then writes the file
 * back. It prefers the map AudioCacheService has registered under that file name, so the in-memory
 * index and the disk stay in step; otherwise it loads a fresh map from the file, edits it and
 * writes it. The path, downloaded flag and DOWNLOADED status are set in that order before the
 * write. The outcome goes out as a local broadcast that carries the request's extras.
 */
package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, the url, and PATH) in the cache index file named by
 * AUDIO_CACHE_FILENAME, for downloads that finished after another file became current. The map
 * registered under that name is updated if there is one, otherwise the file is read; either way
 * the file is written again. SAVED echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT; a missing or
 * unreadable file gives ERROR. It is started with startForegroundService, so it goes to the
 * foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.dalveto.ringtonesmlhero.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.dalveto.ringtonesmlhero.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.dalveto.ringtonesmlhero.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_KEY = "com.dalveto.ringtonesmlhero.extra.KEY";
    public static final String EXTRA_PATH = "com.dalveto.ringtonesmlhero.extra.PATH";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalveto.ringtonesmlhero.extra.AUDIO_CACHE_FILENAME";

    private final int notificationId = NotificationIdGenerator.next();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without SET_DOWNLOADED are dropped with no broadcast, so a sender waiting for a
        // reply gets none.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String url = intent.getStringExtra(EXTRA_KEY);
        File file = getFileStreamPath(filename);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read here belongs to this request alone; its changes reach other maps only
                // through the file.
                map = new AudioCacheMap(null);
                // A missing file throws FileNotFoundException, an IOException, so the request ends
                // in ERROR and nothing is written.
                map.read(file);
            }
            map.setPath(url, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(url, true);
            // When the map is the registered one, setStatus may call its statusCallback on this
            // worker thread.
            map.setStatus(url, CacheItem.CacheItemStatus.DOWNLOADED);
            map.write(file);
            action = BROADCAST_SAVED;
        } catch (IOException | JSONException e) {
            // Reported as ERROR
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
