/*
 * Receives the result of a tag lookup for one AudioItem and shows it in dialog 2 of its
 * Audio492281 screen. The title and description come from the item, and artist, album and year
 * from the TrackInfo when one arrives.
 */
package net.fenrito.dev.masterkicauburungjalak;

final class Audio492281_TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio492281 owner;
  final AudioItem item;

  Audio492281_TrackInfoLoadedCallback( Audio492281 activity , AudioItem audioItem )
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo( TrackInfo trackInfo )
  {
    // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
    this.owner.removeDialog( 3 );
    this.owner.clearTrackInfo();
    // The title comes from the item even when tags were read, so a tag title never replaces it.
    this.owner.trackInfoTitle = this.item.title;

    // Null track info resets artist, album and year to empty strings, so no values from a
    // previously shown item remain.
    if ( trackInfo != null )
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Always cleared, whether or not track info arrived.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    // Here the dialog is prepared after the views are filled and the flag is set; the runnable for
    // untagged items prepares it before writing the fields.
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog( 2 );
  }
}
