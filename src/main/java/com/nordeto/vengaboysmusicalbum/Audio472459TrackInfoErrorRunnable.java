/*
 * Failure path of an Audio472459 track-info request: it removes dialog 3 and shows a long toast
 * instead of dialog 2.
 */
package com.nordeto.vengaboysmusicalbum;

import android.widget.Toast;

final class Audio472459TrackInfoErrorRunnable
  implements Runnable
{
  final Audio472459 audio;

  Audio472459TrackInfoErrorRunnable(Audio472459 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
