/*
 * Takes fetched track info for one item, closes the loading dialogs and fills the outer
 * Audio476314's track info fields before showing dialog 2. Title and description always come from
 * the item, artist, album and year come from the result or are blank when it is null, and
 * trackInfoShoutcast is always blank.
 */
package com.dalveto.ringtonesmlhero;

// receives the fetched track info, which may be null
final class Audio476314TrackInfoCallback implements TrackInfoCallback {
    final Audio476314 outer;
    final AudioItem item;

    Audio476314TrackInfoCallback(Audio476314 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.dismissLoadingTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Blank in both branches, since trackInfo is never read for this field.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoDialog();

        outer.showingTrackInfo = true;


        outer.showDialog(2);
    }

}
