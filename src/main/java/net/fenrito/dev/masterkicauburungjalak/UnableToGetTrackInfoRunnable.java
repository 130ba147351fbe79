/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the
 * activity as its context.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
  final Audio492284 audio;

  UnableToGetTrackInfoRunnable(Audio492284 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
