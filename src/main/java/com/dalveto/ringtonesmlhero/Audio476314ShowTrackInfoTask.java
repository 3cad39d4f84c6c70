/*
 * Runnable that swaps the loading dialogs for dialog 2 when no track info is available for one
 * item. Title and description come from the item, and artist, album, year and trackInfoShoutcast
 * are blanked.
 */
package com.dalveto.ringtonesmlhero;

final class Audio476314ShowTrackInfoTask implements Runnable {
    final Audio476314 outer;
    final AudioItem item;

    Audio476314ShowTrackInfoTask(Audio476314 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.dismissLoadingTrackInfoDialog();

        //no track info received, show only the item's own data
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // All fields are assigned before this call.
        outer.updateTrackInfoDialog();

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }

}
