package net.fenrito.dev.masterkicauburungjalak;

import android.os.AsyncTask;

/**
 * Base of the tasks that load the data of the track-info dialog. The screens keep whichever one
 * runs in a single field of this type, so that they can cancel it.
 */
public abstract class InfoLoaderTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
