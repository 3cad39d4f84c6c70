/*
 * Runnable that shows dialog 2 for an AudioItem using only the item's title and description. It
 * first removes dialog 3 and the loading dialog. It then sets every track-info field on the outer
 * instance, refreshes the dialog and shows it.
 */
package com.dalveto.ringtonesmlhero;

final class Audio476318ShowTrackInfoTask
        implements Runnable {
    
    Audio476318ShowTrackInfoTask(
        Audio476318 outer, 
        AudioItem item) {
        
        this.outer = outer;
        this.item = item;
    }
    
    final Audio476318 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissLoadingTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings rather than left alone, so
        // values from an earlier track never carry over.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
