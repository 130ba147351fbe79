/*
 * Implemented by whoever starts a metadata task, to receive that task's result.
 */
package net.fenrito.dev.masterkicauburungjalak;

/**
 * Receives, on the UI thread, the tags read by AssetMetadataTask or RemoteMetadataTask; null when
 * the file could not be read.
 */
public interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo _info);
}
