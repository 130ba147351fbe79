/*
 * Links a metadata fetch for one AudioItem back to its Audio492281 screen. Failure messages of two
 * kinds leave the offending url in owner.lastBadHtml, and the final result goes to
 * owner.showTrackInfo with the item captured at construction.
 */
package net.fenrito.dev.masterkicauburungjalak;

final class Audio492281_MetadataFetchDialogCallback implements MetadataFetchTask.DialogCallback
{
  final Audio492281 owner;
  final AudioItem item;

  Audio492281_MetadataFetchDialogCallback( Audio492281 activity , AudioItem audioItem )
  {
    this.owner = activity;
    this.item = audioItem;
  }

  /**
   * These two codes store the url in owner.lastBadHtml. Every other code is ignored.
   */
  @Override
  public final void onMessage( String url , int code )
  {
    switch ( code )
    {
      case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
      case MetadataFetchTask.ERROR_UNREACHABLE:
        // Overwrites any earlier value, so only the latest failing url is kept.
        this.owner.lastBadHtml = url;
        break;
    }
  }

  @Override
  public final void onResult( DialogResult dialogResult )
  {
    // Passes the result on together with the item this callback was created for.
    this.owner.showTrackInfo( this.item , dialogResult );
  }
}
