/*
 * Connects a MetadataFetchTask dialog to an Audio476308 screen for one AudioItem. A resolved
 * ChoiceResult goes, with the stored item, to the screen's showTrackInfo. A resolve error may
 * store its HTML in the screen's lastStatusHtml.
 */
package com.dalveto.ringtonesmlhero;

import android.content.DialogInterface;

/**
 * Receives the outcome of resolving the selected item's track choice.
 */
final class Audio476308ChoiceListener implements MetadataFetchTask.DialogListener
{
  final Audio476308 outer;
  final AudioItem item;

  Audio476308ChoiceListener(final Audio476308 audio, final AudioItem item)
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
    // Only the neutral and positive buttons keep the HTML. Other buttons leave lastStatusHtml
    // unchanged.
    if ((which != DialogInterface.BUTTON_NEUTRAL) && (which != DialogInterface.BUTTON_POSITIVE))
      return;
    this.outer.lastStatusHtml = html;
  }
}
