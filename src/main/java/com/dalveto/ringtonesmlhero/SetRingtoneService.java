/*
 * Does its work on an IntentService's worker thread: each start intent names a track, its asset
 * folder and a sound type, and onHandleIntent unpacks them into setSound, whose outcome becomes
 * one of two local broadcast actions. setSound maps the type to a public directory and a
 * MediaStore flag, copies the asset there, replaces any MediaStore row for that path, then points
 * the system default of that type at the new row. Requests run one at a time in arrival order.
 */
package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it copies the track's
 * file to shared storage, registers it and sets it as the default of that type. It reports
 * RINGTONE_SET or ERROR in a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /** The AudioItem to use. */
    public static final String AUDIO_ITEM = "com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder, a String. */
    public static final String AUDIO_FOLDER = "com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_TYPE";

    /**
     * These are the broadcast actions for the two outcomes; each is sent with CATEGORY_DEFAULT, so
     * a receiver's IntentFilter has to list that category to match.
     */
    public static final String RINGTONE_SET = "com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no extras to act on, so it is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        String action;
        try {
            // A missing RINGTONE_TYPE reads as 0, which is none of the three accepted types, so
            // setSound throws and ERROR is sent.
            setSound(intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER),
                    intent.getIntExtra(RINGTONE_TYPE, 0));
            action = RINGTONE_SET;
        } catch (Exception e) {
            // Any failure ends here and is reported the same way: an unknown type, a missing
            // asset, a storage write or a refused MediaStore insert.
            action = ERROR;
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws Exception {
        String directory;
        String isType;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            isType = MediaStore.Audio.Media.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            isType = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            isType = MediaStore.Audio.Media.IS_ALARM;
        } else {
            throw new IllegalArgumentException("Unknown ringtone type " + type);
        }

        // Assets open as folder/uri, or as uri alone when there is no folder.
        String assetPath = ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
        // Example: TYPE_NOTIFICATION with folder Audio476308/playlist_906711_714185_476308 and uri
        // tone_2.wav reads that asset and writes tone_2.wav into the public notifications
        // directory.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The copy is named after the last part of item.uri, so setting the same track again
        // overwrites the earlier copy.
        File file = new File(dir, new File(item.uri).getName());
        InputStream in = getAssets().open(assetPath);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // A sound set before from the same file is registered again rather than twice.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(isType, true);
        // The system default is pointed at the new row's URI, so a null insert result aborts
        // before the setting changes.
        Uri sound = getContentResolver().insert(table, values);
        if (sound == null) {
            throw new IllegalStateException("MediaStore refused " + file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }
}
