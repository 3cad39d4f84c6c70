/*
 * Holds only its Audio476315 owner. The dialog id and the toast text are fixed, so every run
 * behaves the same.
 */
package com.dalveto.ringtonesmlhero;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio476315ErrorTask implements Runnable {

    final Audio476315 owner;


    Audio476315ErrorTask(Audio476315 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
