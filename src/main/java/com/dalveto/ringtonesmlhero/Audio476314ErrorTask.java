/*
 * Runnable that removes dialog 3 from the given Audio476314 and shows a long toast saying that
 * track info could not be fetched.
 */
package com.dalveto.ringtonesmlhero;

import android.widget.Toast;

final class Audio476314ErrorTask implements Runnable {
    final Audio476314 outer;

    Audio476314ErrorTask(Audio476314 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
