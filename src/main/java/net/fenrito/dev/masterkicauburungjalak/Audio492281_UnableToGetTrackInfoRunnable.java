/*
 * Runnable for an Audio492281 screen whose track lookup failed: it closes dialog 3 and reports the
 * failure in a long toast.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.widget.Toast;

final class Audio492281_UnableToGetTrackInfoRunnable implements Runnable
{
  final Audio492281 owner;

  Audio492281_UnableToGetTrackInfoRunnable( Audio492281 activity )
  {
    this.owner = activity;
  }

  /**
   * Toast.makeText needs a thread with a Looper, so this must run on the main thread.
   */
  @Override
  public final void run()
  {
    // removeDialog also drops the dialog's kept instance, so the next showDialog(3) builds it
    // afresh.
    this.owner.removeDialog( 3 );
    Toast.makeText( this.owner ,  R.string.unable_to_get_track_info , Toast.LENGTH_LONG ).show();
  }
}
