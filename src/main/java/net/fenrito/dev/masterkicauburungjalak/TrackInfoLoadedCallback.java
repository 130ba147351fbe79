/*
 * Fills the track-info fields from fetched trackInfo and shows dialog 2 after removing dialog 3.
 * The title and description come from the item, a null trackInfo leaves artist, album and year
 * empty, and the shoutcast field is emptied.
 */
package net.fenrito.dev.masterkicauburungjalak;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
  final Audio492284 audio;
  final AudioItem   item;

  TrackInfoLoadedCallback(Audio492284 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();

    audio.trackInfoTitle = item.title;

    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();

    audio.showingTrackInfo = true;
    // Here the dialog is prepared after the fields are filled, right before it is shown.
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
