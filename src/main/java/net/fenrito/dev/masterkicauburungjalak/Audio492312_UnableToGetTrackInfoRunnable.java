/*
 * Runnable for an Audio492312 screen whose track lookup gave nothing: it closes dialog 3 and shows
 * the unable_to_get_track_info message in a long toast. The screen's track fields keep their
 * earlier values.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.widget.Toast;

/**
 * Used when no track information could be obtained.
 */
final class Audio492312_UnableToGetTrackInfoRunnable implements Runnable {
	
	final Audio492312 activity;

	Audio492312_UnableToGetTrackInfoRunnable(Audio492312 activity) {
		
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		
		// Close the progress dialog (ID 3) and tell the user that
		// the track information could not be obtained.

		this.activity.removeDialog(3);

		// The message shows only after the progress dialog has been removed.
		Toast.makeText(
				this.activity, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
			).show();
	}
}
