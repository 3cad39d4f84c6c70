/*
 * Connects a MetadataFetchTask dialog to an Audio476315 screen for one AudioItem. A resolved
 * ChoiceResult goes with audioItem to the owner's showTrackInfo. A resolve error may be recorded
 * in the owner's lastBadHtml field.
 */
package com.dalveto.ringtonesmlhero;

import android.content.DialogInterface;

/**
 * Forwards a chosen result for audioItem to the owner.
 */
final class Audio476315ChoiceListener implements MetadataFetchTask.DialogListener {

    final AudioItem audioItem;
    final Audio476315 owner;


    Audio476315ChoiceListener(Audio476315 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onResult(ChoiceResult choiceResult) {
        owner.showTrackInfo(audioItem, choiceResult);
    }

    @Override
    public final void onResolveError(String text, int which) {
        // Only the neutral and positive buttons store the text as lastBadHtml. Other buttons are
        // ignored.
        if ((which == DialogInterface.BUTTON_NEUTRAL) || (which == DialogInterface.BUTTON_POSITIVE))
            owner.lastBadHtml = text;
    }
}
