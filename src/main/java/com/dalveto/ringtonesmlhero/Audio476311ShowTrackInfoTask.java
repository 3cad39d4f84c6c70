/*
 * Opens track info dialog 2 for one item without metadata. It removes loading dialog 3, calls
 * dismissLoadingTrackInfoDialog, fills trackTitle and trackDescription from the item, and sets
 * showingTrackInfo before showDialog.
 */
package com.dalveto.ringtonesmlhero;

/**
 * Shows track info without metadata, so artist, album and year are always empty.
 */
final class Audio476311ShowTrackInfoTask implements Runnable
{
  final Audio476311 outer;
  final AudioItem item;

  Audio476311ShowTrackInfoTask(final Audio476311 audio, final AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.dismissLoadingTrackInfoDialog();
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackYear = "";
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;
    this.outer.updateTrackInfoDialog();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
