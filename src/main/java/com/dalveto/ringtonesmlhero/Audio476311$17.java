package com.dalveto.ringtonesmlhero;

/**
 * Fills the track-info fields once metadata has loaded, then opens dialog 2.
 */
final class Audio476311$17 implements TrackInfoCallback
{
  final Audio476311 this$0;
  final AudioItem val$selectedItem;

  Audio476311$17(final Audio476311 audio, final AudioItem item)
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
    
    this.this$0.trackTitle = this.val$selectedItem.title;
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else
    {
      // Without metadata the fields are cleared, so values from a previously shown track don't
      // carry over.
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$selectedItem.description;

    this.this$0.updateTrackInfoDialog();
    // The flag is set before dialog 2 is opened.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
