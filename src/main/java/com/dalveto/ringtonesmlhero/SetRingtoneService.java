package com.dalveto.ringtonesmlhero;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: it copies the track's
 * file to shared storage, registers it and sets it as the default of that type. It reports
 * RINGTONE_SET or ERROR in a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    // TODO(issue 6): copying, registering and setting the sound; for now every request ends in ERROR.

    /** The AudioItem to use. */
    public static final String AUDIO_ITEM = "com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's asset folder, a String. */
    public static final String AUDIO_FOLDER = "com.dalveto.ringtonesmlhero.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = "com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_TYPE";

    public static final String RINGTONE_SET = "com.dalveto.ringtonesmlhero.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.dalveto.ringtonesmlhero.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Intent result = new Intent(ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
