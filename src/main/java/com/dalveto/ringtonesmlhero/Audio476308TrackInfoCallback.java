/*
 * Receives the TrackInfo read for one AudioItem and writes it into the Audio476308 screen's track
 * info fields. Loading dialog 3 is removed and dismissLoadingTrackInfoDialog is called first.
 * Title and description always come from the item, while artist, album and year come from the
 * TrackInfo when there is one. The shoutcast field is always emptied, and updateTrackInfoDialog
 * runs before dialog 2 opens.
 */
package com.dalveto.ringtonesmlhero;

/**
 * Fills the track-info fields once metadata has loaded, then opens dialog 2.
 */
final class Audio476308TrackInfoCallback implements TrackInfoCallback
{
  final Audio476308 outer;
  final AudioItem item;

  Audio476308TrackInfoCallback(final Audio476308 audio, final AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);

    this.outer.dismissLoadingTrackInfoDialog();
    
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Without metadata the fields are cleared, so values from a previously shown track don't
      // carry over.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;

    this.outer.updateTrackInfoDialog();
    // The flag is set before dialog 2 is opened.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
