/*
 * Opens track info dialog 2 for one item when no metadata is available. It removes loading dialog
 * 3, calls dismissLoadingTrackInfoDialog, fills only title and description from the item, and sets
 * showingTrackInfo before showDialog.
 */
package com.dalveto.ringtonesmlhero;

/**
 * Shows track info without metadata, so artist, album and year are always empty.
 */
final class Audio476308ShowTrackInfoTask implements Runnable
{
  final Audio476308 outer;
  final AudioItem item;

  Audio476308ShowTrackInfoTask(final Audio476308 audio, final AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.dismissLoadingTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoDialog();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
