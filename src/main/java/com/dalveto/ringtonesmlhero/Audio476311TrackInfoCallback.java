/*
 * Receives the TrackInfo for one AudioItem and writes it into the Audio476311 screen's track
 * fields. Dialog 3 is removed and dismissLoadingTrackInfoDialog is called first. trackTitle and
 * trackDescription always come from the item, artist, album and year come from the TrackInfo when
 * present, and trackShoutcast is always emptied. updateTrackInfoDialog runs before dialog 2 opens.
 */
package com.dalveto.ringtonesmlhero;

/**
 * Fills the track-info fields once metadata has loaded, then opens dialog 2.
 */
final class Audio476311TrackInfoCallback implements TrackInfoCallback
{
  final Audio476311 outer;
  final AudioItem item;

  Audio476311TrackInfoCallback(final Audio476311 audio, final AudioItem item)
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
    
    this.outer.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackArtist = trackInfo.artist;
      this.outer.trackAlbum = trackInfo.album;
      this.outer.trackYear = trackInfo.year;
    }
    else
    {
      // Without metadata the fields are cleared, so values from a previously shown track don't
      // carry over.
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
    }
    this.outer.trackShoutcast = "";
    this.outer.trackDescription = this.item.description;

    this.outer.updateTrackInfoDialog();
    // The flag is set before dialog 2 is opened.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
