package net.fenrito.dev.masterkicauburungjalak;

/**
 * Saves the url of a stream whose status page failed in audio.lastBadHtml and ignores all other codes.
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
    if ((code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE) || (code == MetadataFetchTask.ERROR_UNREACHABLE))
      audio.lastBadHtml = url;
  }

  @Override
  public final void onResult(DialogResult result)
  {
    audio.showTrackInfo(item, result);
  }
}
