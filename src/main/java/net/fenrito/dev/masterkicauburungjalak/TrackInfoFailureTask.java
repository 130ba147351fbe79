/*
 * Runnable that closes the owner's getting-track-info dialog and shows a long toast saying the
 * track info could not be got.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio492314 owner;
	
	TrackInfoFailureTask(Audio492314 a) {
		owner = a;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio492314.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
