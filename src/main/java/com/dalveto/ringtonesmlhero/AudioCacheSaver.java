/*
 * Saves a registered cache index to disk on a background worker and reports the result by local
 * broadcast. The intent names the index file; the map is looked up in AudioCacheService's registry
 * and written through AudioCacheMap.write. SAVED or ERROR then goes out with all of the request's
 * extras copied back. The IntentService worker handles requests one at a time, in arrival order.
 */
package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (see {@link AudioCacheService#getCacheMap})
 * to that file in the app's private files, then sends SAVED; with no such map, or a failed write,
 * it sends ERROR. Every broadcast echoes FILENAME. It is started with startForegroundService, so
 * it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.dalveto.ringtonesmlhero.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.dalveto.ringtonesmlhero.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dalveto.ringtonesmlhero.extra.FILENAME";

    /**
     * Taken per instance, so each created service gets its own foreground notification id.
     */
    private final int notificationId = NotificationIdGenerator.next();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the intent is queued for onHandleIntent.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                // A failed write leaves action as ERROR and the map in memory unchanged.
                map.write(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                // Reported as ERROR
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets receivers match the reply to their request by FILENAME.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
