/*
 * Runnable for an Audio492281 screen that shows one AudioItem's details when no tags were read. It
 * holds the screen and item captured when it was made, so the item shown is the one chosen then,
 * not the one the screen holds when it runs.
 */
package net.fenrito.dev.masterkicauburungjalak;

final class Audio492281_ShowTrackInfoRunnable implements Runnable
{
  final Audio492281 owner;
  final AudioItem item;

  Audio492281_ShowTrackInfoRunnable( Audio492281 activity , AudioItem audioItem )
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only the item's title and description, clearing every other track field.
    this.owner.removeDialog( 3 );
    this.owner.clearTrackInfo();
    this.owner.prepareTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    // Empty strings rather than null, replacing whatever the previous item left.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The views are filled from the fields just set, before showingTrackInfo is raised and the
    // dialog opens.
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog( 2 );
  }
}
