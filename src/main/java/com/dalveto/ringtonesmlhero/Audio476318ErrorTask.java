/*
 * Runnable for the Audio476318 that runs when track info cannot be fetched. It removes dialog 3
 * and shows a long toast with the failure message.
 */
package com.dalveto.ringtonesmlhero;

import android.widget.Toast;

final class Audio476318ErrorTask
        implements Runnable {
    
    Audio476318ErrorTask(
        Audio476318 outer) {
        
        this.outer = outer;
    }
    
    final Audio476318 outer;

    @Override
    public final void run() {
        
        outer.removeDialog(3);
        // The outer instance serves as the Context for the toast.
        Toast.makeText(outer, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG
        ).show();
    }
}
