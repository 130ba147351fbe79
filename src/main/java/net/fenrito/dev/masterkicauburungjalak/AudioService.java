package net.fenrito.dev.masterkicauburungjalak;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a Playlist, started with the screens' actions and bound by them.
 */
public class AudioService extends Service
{
    public enum PlayerState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Told by a playlist manager, on its worker thread, that a saved playlist was loaded.
     */
    public static void onPlaylistLoaded(Playlist _playlist)
    {
    }

    /**
     * Told by a playlist manager, on its worker thread, that a playlist (the one before expansion)
     * was expanded.
     */
    public static void onPlaylistExpanded(Playlist _original)
    {
    }

    @Override
    public IBinder onBind(Intent _intent)
    {
        return new ServiceBinder<>(this);
    }
}
