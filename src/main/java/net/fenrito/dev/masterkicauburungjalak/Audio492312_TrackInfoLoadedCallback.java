/*
 * Called with the outcome of a tag lookup for one AudioItem of an Audio492312 screen. It removes
 * dialog 3, rebuilds the screen's track fields from the item plus whatever the TrackInfo carries,
 * refreshes the views and opens dialog 2.
 */
package net.fenrito.dev.masterkicauburungjalak;

/**
 * Fills the activity's track fields from the lookup result and then shows the dialog.
 */
final class Audio492312_TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio492312 activity;
	
	final AudioItem item;
	
	Audio492312_TrackInfoLoadedCallback(Audio492312 activity, AudioItem item) {
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo _track_info) {

		// Close the progress dialog (ID 3) and clear out the previous 
		// track information.

		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();

		// The title and description always come from the item, whatever the lookup returned.
		this.activity.trackInfoTitle = this.item.title;

		// Without track information, fill in empty strings.

		if (_track_info != null) {

			// The three tag values are copied as given, with no check of each value.
			this.activity.trackInfoArtist = _track_info.artist;
			this.activity.trackInfoAlbum = _track_info.album;
			this.activity.trackInfoYear = _track_info.year;
		}
		else {

			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		// The Shoutcast field is always empty on this path.
		this.activity.trackInfoShoutcast = "";

		// Taken from the item, as on the untagged path, so both paths show the same description.
		this.activity.trackInfoDescription = 
				this.item.description;

		// Fill in the dialog's text views with the gathered
		// track information.

		this.activity.updateTrackInfoViews();

		// Now show the Track Info dialog (ID 2).

		this.activity.showingTrackInfo = true;
		// The dialog is prepared after the views are updated; the same two steps run in the other
		// order in Audio492312_ShowTrackInfoRunnable.
		this.activity.prepareTrackInfoDialog();
		this.activity.showDialog(2);
	}
}
