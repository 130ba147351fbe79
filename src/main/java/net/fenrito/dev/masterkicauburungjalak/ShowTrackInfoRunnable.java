/*
 * Shows the track-info dialog for an item using only its title and description, with the artist,
 * album, year and shoutcast fields set empty. Before that it removes dialog 3 and clears and
 * prepares the dialog state.
 */
package net.fenrito.dev.masterkicauburungjalak;

final class ShowTrackInfoRunnable implements Runnable
{
  final Audio492284 audio;
  final AudioItem   item;

  ShowTrackInfoRunnable(Audio492284 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.prepareTrackInfoDialog();

    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();

    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
