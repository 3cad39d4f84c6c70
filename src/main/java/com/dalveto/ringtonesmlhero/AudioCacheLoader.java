package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads a download cache index file (FILENAME, in the app's private files) into an AudioCacheMap,
 * registers it with {@link AudioCacheService#registerCache} and then sends LOADED. Every
 * broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    // TODO(issue 7): reading the index file; for now an existing file ends in ERROR.

    public static final String BROADCAST_LOADED = "com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dalveto.ringtonesmlhero.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.dalveto.ringtonesmlhero.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        boolean found = (filename != null) && (filename.length() > 0) && getFileStreamPath(filename).exists();
        Intent result = new Intent(found ? BROADCAST_ERROR : BROADCAST_FILE_NOT_FOUND);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
