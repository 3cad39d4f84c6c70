package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download (KEY, the url, and PATH) in the cache index file named by
 * AUDIO_CACHE_FILENAME, for downloads that finished after another file became current. SAVED
 * echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. It is started with startForegroundService, so
 * it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    // TODO(issue 7): updating the index file; for now every request ends in ERROR.

    public static final String ACTION_SET_DOWNLOADED = "com.dalveto.ringtonesmlhero.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.dalveto.ringtonesmlhero.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.dalveto.ringtonesmlhero.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalveto.ringtonesmlhero.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_KEY = "com.dalveto.ringtonesmlhero.extra.KEY";
    public static final String EXTRA_PATH = "com.dalveto.ringtonesmlhero.extra.PATH";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalveto.ringtonesmlhero.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.dalveto.ringtonesmlhero.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dalveto.ringtonesmlhero.extra.AUTOPLAY_INTENT";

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
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        Intent result = new Intent(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_KEY, intent.getStringExtra(EXTRA_KEY));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
