/*
 * Connects a MetadataFetchTask dialog to an Audio476311 screen for one AudioItem. A resolved
 * ChoiceResult is passed with the stored item to the screen's showTrackInfo. A resolve error may
 * store its HTML in the screen's lastHtml field.
 */
package com.dalveto.ringtonesmlhero;

import android.content.DialogInterface;

/**
 * Receives the outcome of resolving the selected item's track choice.
 */
final class Audio476311ChoiceListener implements MetadataFetchTask.DialogListener
{
  final Audio476311 outer;
  final AudioItem item;

  Audio476311ChoiceListener(final Audio476311 audio, final AudioItem item)
  {
    this.outer = audio;
    this.item = item;
  }

  @Override
  public final void onResult(final ChoiceResult choiceResult)
  {
    this.outer.showTrackInfo(this.item, choiceResult);
  }
  
  @Override
  public final void onResolveError(final String html, final int which)
  {
    // Only the neutral and positive buttons keep the HTML. Other buttons leave lastHtml
    // unchanged.
    if ((which != DialogInterface.BUTTON_NEUTRAL) && (which != DialogInterface.BUTTON_POSITIVE))
      return;
    this.outer.lastHtml = html;
  }
}
