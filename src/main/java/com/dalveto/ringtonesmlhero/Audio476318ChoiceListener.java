/*
 * Routes the callbacks of a MetadataFetchTask dialog back to the Audio476318 that created this
 * listener. Each result is paired with the AudioItem that was fixed when the listener was built.
 */
package com.dalveto.ringtonesmlhero;

import android.content.DialogInterface;

final class Audio476318ChoiceListener
    implements MetadataFetchTask.DialogListener {
    
    Audio476318ChoiceListener(
        Audio476318 outer,
        AudioItem item) {
        
        this.outer = outer;
        this.item = item;
    }
    
    final AudioItem item;
    final Audio476318 outer;

    @Override
    public final void onResult(ChoiceResult status) {
        // The stored item is passed on unchanged, so this listener only ever reports on that one
        // item.
        outer.showTrackInfo(item, status);
    }

    /**
     * Only the neutral and positive buttons keep the html in lastBadHtml. Other buttons are ignored.
     */
    @Override
    public final void onResolveError(String html, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_POSITIVE) {
            outer.lastBadHtml = html;
        }
    }
}
