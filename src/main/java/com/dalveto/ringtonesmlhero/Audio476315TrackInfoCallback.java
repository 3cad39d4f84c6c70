/*
 * Receives the TrackInfo for one AudioItem and hands it to the Audio476315 owner's track info
 * fields. Loading dialog 3 is removed and dismissLoadingTrackInfoDialog is called before any field
 * changes. Artist, album and year come from the TrackInfo when one arrived, and trackInfoShoutcast
 * is always emptied. updateTrackInfoDialog and the showingTrackInfo flag precede showDialog(2).
 */
package com.dalveto.ringtonesmlhero;

/**
 * Fills the owner's track info fields from audioItem and the fetched info, then swaps dialog 3 for
 * dialog 2.
 */
final class Audio476315TrackInfoCallback implements TrackInfoCallback {

    final AudioItem audioItem;
    final Audio476315 owner;


    Audio476315TrackInfoCallback(Audio476315 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissLoadingTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        // A null trackInfo clears artist, album and year, so values from an earlier track are not
        // shown. Title and description always come from audioItem.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoDialog();
        // Set before showDialog so the dialog sees the updated flag.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
