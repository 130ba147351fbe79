/*
 * A request passes from onStartCommand, which enters the foreground, to onHandleIntent on the
 * worker thread, which finds or builds the map, marks the key and saves it. Afterwards the map
 * holds the entry with the new path, downloaded true and state DOWNLOADED.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map file other than the one in use (action
 * SET_DOWNLOADED, extras AUDIO_CACHE_FILENAME, KEY and PATH): the map registered under that name,
 * else the one in its file, else a new one, gets the entry as downloaded and is saved to the file.
 * It broadcasts SAVED or ERROR with the request's extras. Started with startForegroundService, it
 * runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 4202;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without a broadcast, so its sender hears neither SAVED nor
        // ERROR.
        if (!"net.fenrito.dev.masterkicauburungjalak.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }

        String filename = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUDIO_CACHE_FILENAME");

        String key = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.KEY");

        String result = "SAVED";

        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

            // A registered map takes precedence over the file, so its unsaved changes are kept and
            // the save below writes them out too.
            if (cacheMap == null)
            {
                try
                {
                    cacheMap = AudioCacheMap.load(getFileStreamPath(filename));
                }
                catch (FileNotFoundException e)
                {
                    // A missing file is not an error: a new empty map is started, and the save
                    // creates the file.
                    cacheMap = new AudioCacheMap(null);
                }
            }

            // Each setter reports to the map's statusListener when one is set; a map loaded or
            // built here has none.
            cacheMap.setPath(key, intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.PATH"));

            cacheMap.setDownloaded(key, true);

            // Set last, so the final report to a listener of a registered map carries DOWNLOADED.
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

            cacheMap.save(getFileStreamPath(filename));
        }
        catch (IOException e)
        {
            // A broken file from load and a failed write from save both end here; a load failure
            // other than a missing file never falls back to a new map.
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCacheUpdater.broadcast." + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // All request extras, key and path included, go back so the sender can match the answer to
        // its download.
        broadcastIntent.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);

        super.onDestroy();
    }
}
