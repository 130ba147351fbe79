package net.fenrito.dev.masterkicauburungjalak;

/**
 * Saves the text of messages with codes -3 or -1 in audio.lastBadHtml and ignores all other codes.
 */
final class MetadataFetchDialogCallback implements MetadataFetchTask.DialogCallback
{
  final Audio492284 audio;
  final AudioItem   item;

  MetadataFetchDialogCallback(Audio492284 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMessage(String url, int code)
  {
    if ((code == -3) || (code == -1))
      audio.lastBadHtml = url;
  }

  @Override
  public final void onResult(DialogResult result)
  {
    audio.showTrackInfo(item, result);
  }
}
