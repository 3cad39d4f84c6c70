package com.dalveto.ringtonesmlhero;

final class Audio476318$17 implements TrackInfoCallback {
    
    Audio476318$17(
        Audio476318 a, 
        AudioItem i) {
        
        this.outer = a;
        this.item = i;
    }
    
    final Audio476318 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo i) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.dismissLoadingTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        
        if (i != null) {
            outer.trackInfoArtist = i.artist;
            outer.trackInfoAlbum = i.album;
            outer.trackInfoYear = i.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are set before this call and before showDialog(2), so the dialog shows
        // current values.
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
