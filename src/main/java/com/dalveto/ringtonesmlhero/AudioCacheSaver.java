package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the AudioCacheMap registered under FILENAME (see {@link AudioCacheService#getCacheMap})
 * to that file in the app's private files, then sends SAVED. Every broadcast echoes FILENAME.
 * It is started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    // TODO(issue 7): writing the index file; for now every request ends in ERROR.

    public static final String BROADCAST_SAVED = "com.dalveto.ringtonesmlhero.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dalveto.ringtonesmlhero.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalveto.ringtonesmlhero.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dalveto.ringtonesmlhero.extra.FILENAME";

    private final int notificationId = NotificationIdGenerator.next();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        if (intent == null) {
            return;
        }
        Intent result = new Intent(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, intent.getStringExtra(EXTRA_FILENAME));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
