package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Downloads FROM_URI to TO_PATH for the download cache, one request at a time, and reports the
 * outcome in local broadcasts. Each broadcast carries FROM_URI and echoes AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    // TODO(issue 7): the download over HTTP, its progress and cancelling; for now every request ends in ERROR.

    public static final String ACTION_CANCEL = "com.dalveto.ringtonesmlhero.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.dalveto.ringtonesmlhero.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dalveto.ringtonesmlhero.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.dalveto.ringtonesmlhero.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.dalveto.ringtonesmlhero.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalveto.ringtonesmlhero.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.dalveto.ringtonesmlhero.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dalveto.ringtonesmlhero.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.dalveto.ringtonesmlhero.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.dalveto.ringtonesmlhero.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.dalveto.ringtonesmlhero.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalveto.ringtonesmlhero.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.dalveto.ringtonesmlhero.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.dalveto.ringtonesmlhero.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalveto.ringtonesmlhero.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.dalveto.ringtonesmlhero.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dalveto.ringtonesmlhero.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.dalveto.ringtonesmlhero.extra.ERROR_MESSAGE";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        Intent result = new Intent(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI));
        result.putExtra(EXTRA_AUDIO_CACHE_FILENAME, intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        result.putExtra(EXTRA_ERROR_MESSAGE, "Downloading is not available");
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
