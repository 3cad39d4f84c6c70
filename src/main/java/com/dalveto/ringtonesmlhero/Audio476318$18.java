package com.dalveto.ringtonesmlhero;

final class Audio476318$18
        implements Runnable {
    
    Audio476318$18(
        Audio476318 a, 
        AudioItem i) {
        
        this.outer = a;
        this.item = i;
    }
    
    final Audio476318 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.dismissLoadingTrackInfoDialog();
        outer.trackInfoTitle = item.title;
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
