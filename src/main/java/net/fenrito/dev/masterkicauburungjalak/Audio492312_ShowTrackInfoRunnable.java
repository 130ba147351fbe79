/*
 * Runnable posted for an Audio492312 screen. It writes straight into the screen's track fields,
 * which this screen's other track callbacks also write, so whichever runs last decides what dialog
 * 2 shows.
 */
package net.fenrito.dev.masterkicauburungjalak;

/**
 * Shows the track dialog using only the item's own title and description.
 */
final class Audio492312_ShowTrackInfoRunnable implements Runnable {
	
	final Audio492312 activity;
	
	final AudioItem item;
	
	Audio492312_ShowTrackInfoRunnable(Audio492312 activity, AudioItem item) {
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {

		// Close the progress dialog (ID 3) and clear out the previous 
		// track information.

		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// Prepared before the fields are written; the loaded callback prepares the dialog only
		// after the views are updated.
		this.activity.prepareTrackInfoDialog();

		// Only the title and description are known from the item.

		this.activity.trackInfoTitle = this.item.title;
		// Unknown fields are set to empty strings so the views never receive stale or null values.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		// Fill in the dialog's text views with the track 
		// information.

		this.activity.updateTrackInfoViews();

		// Now show the Track Info dialog (ID 2).

		this.activity.showingTrackInfo = true;
		// Opened only after the fields and views are set, so the dialog shows this item's data
		// from the start.
		this.activity.showDialog(2);
	}
}
