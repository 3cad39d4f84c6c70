package com.dalveto.ringtonesmlhero;

/**
 * Receives the outcome of resolving the selected item's track choice.
 */
final class Audio476308$16 implements MetadataFetchTask.DialogListener
{
  final Audio476308 this$0;
  final AudioItem val$selectedItem;

  Audio476308$16(final Audio476308 audio, final AudioItem item)
  {
    this.this$0 = audio;
    this.val$selectedItem = item;
  }

  @Override
  public final void onResult(final ChoiceResult choiceResult)
  {
    this.this$0.showTrackInfo(this.val$selectedItem, choiceResult);
  }
  
  @Override
  public final void onResolveError(final String html, final int errorResId)
  {
    // Only error codes -3 and -1 keep the HTML. Other codes leave lastStatusHtml unchanged.
    if ((errorResId != -3) && (errorResId != -1))
      return;
    this.this$0.lastStatusHtml = html;
  }
}
