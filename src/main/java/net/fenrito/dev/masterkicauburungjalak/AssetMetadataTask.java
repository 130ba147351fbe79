/*
 * Turns one asset file descriptor into a TrackInfo off the UI thread. doInBackground points a
 * MediaMetadataRetriever at the asset's byte range and reads the tags. onPostExecute then passes
 * the result, or null on failure, to the callback given at construction.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset file on a worker thread and hands them to the callback
 * on the UI thread (null when the file cannot be read). Closes the descriptor it is given.
 */
public class AssetMetadataTask extends InfoLoaderTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback _callback)
    {
        callback = _callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... _files)
    {
        // Only the first descriptor is read.
        AssetFileDescriptor file = _files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Offset and length are needed because an asset is a slice of the package file, not a
            // file of its own.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // Runs on both the success and the failure path, so the retriever and the descriptor
            // are released once either way.
            TrackInfo.release(retriever);
            try
            {
                file.close();
            }
            catch (IOException e)
            {
                // Nothing was written; the tags already read stand.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo _info)
    {
        callback.onTrackInfo(_info);
    }
}
