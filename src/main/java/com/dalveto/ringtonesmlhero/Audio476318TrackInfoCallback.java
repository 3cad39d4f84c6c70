/*
 * Receives the TrackInfo fetched for one AudioItem and fills the outer instance's track-info
 * fields before showing dialog 2. It follows the same sequence as Audio476318ShowTrackInfoTask but
 * adds the metadata. Title and description always come from the item. Artist, album and year come
 * from the info, or become empty strings when the info is null.
 */
package com.dalveto.ringtonesmlhero;

final class Audio476318TrackInfoCallback implements TrackInfoCallback {
    
    Audio476318TrackInfoCallback(
        Audio476318 outer, 
        AudioItem item) {
        
        this.outer = outer;
        this.item = item;
    }
    
    final Audio476318 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.dismissLoadingTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Shoutcast is cleared in both branches because no TrackInfo field feeds it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are set before this call and before showDialog(2), so the dialog shows
        // current values.
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
