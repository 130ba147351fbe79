/*
 * Runs as an AsyncTask: execute passes the paths to doInBackground on a worker thread, and
 * onPostExecute delivers the combined result on the main thread.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether every
 * file is gone (a file already missing counts as deleted).
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDeleted(boolean _deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback _callback)
    {
        callback = _callback;
    }

    @Override
    protected Boolean doInBackground(String... _paths)
    {
        // Starts true, so an empty path list reports success. One failed delete turns it false,
        // but the loop still tries every remaining path.
        boolean deleted = true;

        for (String path : _paths)
        {
            File file = new File(path);

            if (file.exists() && !file.delete())
            {
                deleted = false;
            }
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean _deleted)
    {
        if (callback != null)
        {
            callback.onDeleted(_deleted);
        }
    }
}
