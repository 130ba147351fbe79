package net.fenrito.dev.masterkicauburungjalak;

final class MetadataListener implements MetadataFetchTask.DialogCallback {
	final Audio492314 owner;
	final AudioItem item;
	
	MetadataListener(Audio492314 a, AudioItem i) {
		owner = a;
		item = i;
	}
	
	@Override
	public final void onMessage(String url, int status) {
		// Only these two statuses store the url on the owner; any other status is ignored.
		switch (status) {
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
		case MetadataFetchTask.ERROR_UNREACHABLE:
			owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(DialogResult result) {
		owner.showTrackInfo(item, result);
	}
}
