/*
 * Each request runs on the IntentService worker thread. onStartCommand brings the service to the
 * foreground before the request is queued, and onHandleIntent looks up the map by file name and
 * writes it. Once the queue is empty, onDestroy leaves the foreground. The answer's action ends in
 * SAVED or ERROR.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under extra FILENAME (AudioCacheService.getCacheMap) into the
 * file of that name in the app's files directory, and broadcasts SAVED, or ERROR when there is no
 * such map or the write fails. Started with startForegroundService, it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Differs from AudioCacheUpdater's 4202, so the two services' notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 4201;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache's helper services show while they run in the foreground, on
     * the channel AudioCacheService creates.
     */
    static Notification buildNotification(Context _context)
    {
        // setShowWhen(false) hides the timestamp, which says nothing for an ongoing background
        // task.
        return new NotificationCompat.Builder(_context, "audio_cache")
                .setContentTitle(_context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs for every start, before the request is queued, so the foreground call that
        // startForegroundService requires comes in time even while an earlier request is still
        // being handled.
        startForeground(NOTIFICATION_ID, buildNotification(this));

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME");

        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        // Stays ERROR unless the save below completes, so a missing map and a failed write give
        // the same answer.
        String result = "ERROR";

        if (cacheMap != null)
        {
            try
            {
                cacheMap.save(getFileStreamPath(filename));

                result = "SAVED";
            }
            catch (IOException e)
            {
                // Reported as ERROR.
            }
        }

        Intent broadcastIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCacheSaver.broadcast." + result);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Only the file name is passed back, whereas the loader and the updater copy all of the
        // request's extras.
        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy()
    {
        // IntentService stops itself after the last queued request, so this runs once the queue is
        // empty and removes the notification.
        stopForeground(true);

        super.onDestroy();
    }
}
