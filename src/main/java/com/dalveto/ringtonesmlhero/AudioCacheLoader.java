/*
 * Runs on the IntentService worker thread, handling one intent at a time, so index files are read
 * off the main thread and in arrival order. Results are reported only through local broadcasts, so
 * a caller needs receivers for all three actions.
 */
package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a download cache index file (FILENAME, in the app's private files) into an AudioCacheMap,
 * registers it with {@link AudioCacheService#registerCache} and then sends LOADED. A missing file
 * gives FILE_NOT_FOUND and an unreadable one ERROR. Every broadcast echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.dalveto.ringtonesmlhero.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.dalveto.ringtonesmlhero.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starting from ERROR means the IOException and JSONException handler needs no assignment.
        // Other runtime exceptions escape, and then no broadcast is sent.
        String action = BROADCAST_ERROR;
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            map.read(getFileStreamPath(filename));
            // Registration happens only after read returns normally, so a map that failed partway
            // through is never registered.
            AudioCacheService.registerCache(filename, map);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException e) {
            // Reported as ERROR
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all of the request's extras is how FILENAME and MERGE_AND_DELETE get echoed back
        // to the caller.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
