/*
 * Forwards the outcome of a metadata choice dialog for one item to an Audio476314: a result opens
 * the track info dialog with that choice, and a resolve error stores its html in the outer
 * object's lastBadHtml for two of the buttons.
 */
package com.dalveto.ringtonesmlhero;

import android.content.DialogInterface;

final class Audio476314ChoiceListener implements MetadataFetchTask.DialogListener {
    final Audio476314 outer;
    final AudioItem item;

    Audio476314ChoiceListener(Audio476314 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ChoiceResult choiceResult) {
        outer.showTrackInfoDialog(item, choiceResult);
    }

    @Override
    public final void onResolveError(String html, int which) {
        // Only the neutral and positive buttons keep the html; every other button is ignored.
        if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_POSITIVE) {
            outer.lastBadHtml = html;
        }
    }
}
