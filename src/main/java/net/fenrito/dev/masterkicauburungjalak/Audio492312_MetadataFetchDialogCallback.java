/*
 * Does the same work as its Audio492281 counterpart, but for an Audio492312 screen. The fetch task
 * calls onMessage for status messages and onResult with the outcome, and both act on the activity
 * captured at construction.
 */
package net.fenrito.dev.masterkicauburungjalak;

/**
 * Forwards the result of a track lookup for one item to the activity.
 */
final class Audio492312_MetadataFetchDialogCallback implements MetadataFetchTask.DialogCallback {

	/**
	 * Held as a strong reference, so the screen stays reachable for as long as the fetch task
	 * keeps this callback.
	 */
	final Audio492312 activity;
	
	final AudioItem item;
	
	Audio492312_MetadataFetchDialogCallback(Audio492312 _activity, AudioItem _item) {
		
		this.activity = _activity;
		this.item = _item;
	}
	
	@Override
	public final void onMessage(String _url, int _status_code) {
		
		// Any other status code is ignored.
		switch (_status_code) {

		// Remember the location for these two status codes.

		case MetadataFetchTask.ERROR_UNREACHABLE:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			
			// The value is stored on the activity so it can be looked up later; nothing else is
			// done here.
			this.activity.lastBadHtml = _url;
			break;

		}
	}

	@Override
	public final void onResult(DialogResult _result) {

		// Let the activity show the track information for the item.

		this.activity.showTrackInfo(this.item, _result);

	}
}
