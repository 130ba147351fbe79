package net.fenrito.dev.masterkicauburungjalak;

final class MetadataListener implements MetadataFetchTask.DialogCallback {
	final Audio492314 owner;
	final AudioItem item;
	
	MetadataListener(Audio492314 a, AudioItem i) {
		owner = a;
		item = i;
	}
	
	@Override
	public final void onMessage(String html, int status) {
		// Only status -3 and -1 store the HTML on the owner; any other status is ignored.
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(DialogResult result) {
		owner.showTrackInfo(item, result);
	}
}
