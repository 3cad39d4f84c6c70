package com.dalveto.ringtonesmlhero;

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
    public final void onResolveError(String html, int reason) {
        // Only reasons -3 and -1 keep the html; every other failure is ignored.
        if (reason == -3 || reason == -1) {
            outer.lastBadHtml = html;
        }
    }
}
