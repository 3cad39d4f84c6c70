package com.dalveto.ringtonesmlhero;

/**
 * Shows track info without metadata, so artist, album and year are always empty. Unlike the
 * metadata callback, access$5500 runs before the fields are set.
 */
final class Audio476311$18 implements Runnable
{
  final Audio476311 this$0;
  final AudioItem val$selectedItem;

  Audio476311$18(final Audio476311 audio, final AudioItem item)
  {
    this.this$0 = audio;
    this.val$selectedItem = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.dismissLoadingTrackInfoDialog();
    this.this$0.trackTitle = this.val$selectedItem.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$selectedItem.description;
    this.this$0.updateTrackInfoDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
