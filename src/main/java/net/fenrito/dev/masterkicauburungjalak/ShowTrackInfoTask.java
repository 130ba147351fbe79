package net.fenrito.dev.masterkicauburungjalak;

final class ShowTrackInfoTask implements Runnable {
	final Audio492314 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio492314 a, AudioItem i) {
		owner = a;
		item = i;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio492314.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfo();
		// The scroll position is reset before the fields are set, unlike TrackInfoReceiver; every field
		// except title and description is empty.
		owner.prepareTrackInfoDialog();	
		owner.trackInfoTitle = item.title;		
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";	
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio492314.DIALOG_TRACK_INFO);
	}
}
