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
   * Codes -3 and -1 store the message in owner.lastBadHtml. Every other code is ignored.
   */
  @Override
  public final void onMessage( String message , int code )
  {
    switch ( code )
    {
      case -3:
      case -1:
        this.owner.lastBadHtml = message;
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
