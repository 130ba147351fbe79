/*
 * IntentService that handles each load request on its worker thread. It answers with a local
 * broadcast whose action ends in the outcome, so receivers tell LOADED, FILE_NOT_FOUND and ERROR
 * apart by action alone.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file (extra FILENAME, in the app's files directory) for AudioCacheService,
 * one request at a time. The loaded map is registered with AudioCacheService.registerCacheMap
 * before LOADED is broadcast; a missing file gives FILE_NOT_FOUND, an unreadable one ERROR. Every
 * broadcast carries the request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME");

        String result;

        try
        {
            // Registration comes before the broadcast, so a receiver handling LOADED can fetch the
            // map at once; on failure nothing is registered.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(getFileStreamPath(filename)));

            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        // Example: a missing file gives the action
        // net.fenrito.dev.masterkicauburungjalak.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent broadcastIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCacheLoader.broadcast." + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copying every request extra lets the receiver tell which file, and which follow-up, the
        // answer belongs to.
        broadcastIntent.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
