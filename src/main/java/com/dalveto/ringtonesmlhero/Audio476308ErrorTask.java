/*
 * Holds only its Audio476308 screen. The dialog id and the toast text are fixed, so every run has
 * the same effect whenever it is posted.
 */
package com.dalveto.ringtonesmlhero;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio476308ErrorTask implements Runnable
{
  final Audio476308 outer;

  Audio476308ErrorTask(final Audio476308 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
