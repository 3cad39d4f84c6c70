package com.dalveto.ringtonesmlhero;

final class Audio476318$16
    implements MetadataFetchTask.DialogListener {
    
    Audio476318$16(
        Audio476318 a,
        AudioItem item) {
        
        this.outer = a;
        this.item = item;
    }
    
    final AudioItem item;
    final Audio476318 outer;

    @Override
    public final void onResult(ChoiceResult e) {
        outer.showTrackInfo(item, e);
    }

    /**
     * Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onResolveError(String s, int i) {
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
