/*
 * A Runnable that swaps loading dialog 3 for track info dialog 2. It runs in the same order as the
 * metadata callback: remove dialog 3, call dismissLoadingTrackInfoDialog, write the fields, call
 * updateTrackInfoDialog, set showingTrackInfo, then showDialog(2).
 */
package com.dalveto.ringtonesmlhero;

/**
 * Shows the same dialog as when info is fetched, but with only the title and description from
 * audioItem. All other fields are cleared.
 */
final class Audio476315ShowTrackInfoTask implements Runnable {

    final AudioItem audioItem;
    final Audio476315 owner;


    Audio476315ShowTrackInfoTask(Audio476315 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissLoadingTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
