package com.dalveto.ringtonesmlhero;

/**
 * Forwards a chosen result for audioItem to the owner.
 */
final class Audio476315$16 implements MetadataFetchTask.DialogListener {

    final AudioItem audioItem;
    final Audio476315 owner;


    Audio476315$16(Audio476315 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onResult(ChoiceResult choiceResult) {
        owner.showTrackInfo(audioItem, choiceResult);
    }

    @Override
    public final void onResolveError(String text, int which) {
        // Only button codes -3 and -1 store the text as lastBadHtml. Other buttons are ignored.
        if ((which == -3) || (which == -1))
            owner.lastBadHtml = text;
    }
}
