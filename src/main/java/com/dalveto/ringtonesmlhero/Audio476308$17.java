package com.dalveto.ringtonesmlhero;

/**
 * Fills the track-info fields once metadata has loaded, then opens dialog 2.
 */
final class Audio476308$17 implements TrackInfoCallback
{
  final Audio476308 this$0;
  final AudioItem val$selectedItem;

  Audio476308$17(final Audio476308 audio, final AudioItem item)
  {
    this.this$0 = audio;
    this.val$selectedItem = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);

    this.this$0.dismissLoadingTrackInfoDialog();
    
    this.this$0.trackInfoTitle = this.val$selectedItem.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Without metadata the fields are cleared, so values from a previously shown track don't
      // carry over.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$selectedItem.description;

    this.this$0.updateTrackInfoDialog();
    // The flag is set before dialog 2 is opened.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
