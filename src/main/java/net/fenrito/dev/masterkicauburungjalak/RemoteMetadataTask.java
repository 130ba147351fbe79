/*
 * Loads tags for one remote track off the UI thread. doInBackground sets the URL as the
 * retriever's source and reads the tags through TrackInfo. It always releases the retriever, even
 * on failure. onPostExecute then passes the result, or null, to the callback that was given at
 * construction.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year of an audio file at a URL on a worker thread and hands them to the
 * callback on the UI thread (null when the file cannot be read).
 */
public class RemoteMetadataTask extends InfoLoaderTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback _callback)
    {
        callback = _callback;
    }

    @Override
    protected TrackInfo doInBackground(String... _uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // Only the first uri is read; any others passed to execute are ignored. The empty
            // header map sends no extra request headers.
            retriever.setDataSource(_uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo _info)
    {
        callback.onTrackInfo(_info);
    }
}
