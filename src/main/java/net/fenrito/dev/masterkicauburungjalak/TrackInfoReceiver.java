/*
 * Callback for one audio item that receives fetched track info. It closes the owner's progress
 * dialog, fills the owner's track-info fields from the item and the result, and then shows the
 * track-info dialog.
 */
package net.fenrito.dev.masterkicauburungjalak;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audio492314 owner;
	final AudioItem item;
	
	TrackInfoReceiver(Audio492314 a, AudioItem i) {
		owner = a;
		item = i;
	}	
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio492314.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year empty.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// prepareTrackInfoDialog runs after the views are updated, which is the reverse of
		// ShowTrackInfoTask's order.
		owner.prepareTrackInfoDialog();
		owner.showDialog(Audio492314.DIALOG_TRACK_INFO);
	}
}
