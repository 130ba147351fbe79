/*
 * Runs playback for the screens. Intents arrive in onStartCommand and become play, pause, stop or
 * a step through the held Playlist. startTrack builds a fresh MediaPlayer for each track, and
 * onPrepared, onCompletion and onError carry the track onward. Each state change goes through
 * setState, which mirrors the state into the shared playlist and broadcasts it. A PLAY for a
 * playlist not held takes the waitForPlaylist path, which sends the load intent, and the static
 * onPlaylistLoaded later hands the loaded list back through the main-thread handler. Apart from
 * those static hooks, the work runs on the main thread.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the Playlist a screen hands it (setPlaylist), with MediaPlayer: asset tracks
 * from the playlist folder in the assets, the others from their URL. The screens start it with the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS actions and bind to it; it reports by local broadcasts. A
 * PLAY that names a playlist it does not hold (download and play) loads that playlist through the
 * load intent it carries and plays once its manager reports it loaded.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Actions, broadcasts and extras all share this prefix. Receivers must match these full
     * strings.
     */
    private static final String PREFIX = "net.fenrito.dev.masterkicauburungjalak.";

    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";

    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";

    static final String ACTION_STOP = PREFIX + "audio.action.STOP";

    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";

    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";

    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";

    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";

    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + "extra.STATE";

    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";

    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";

    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";

    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";

    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";

    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running instance, for the managers' static calls; null when none runs.
     */
    private static volatile AudioService instance;

    /**
     * The track to start when the playlist a PLAY waits for arrives.
     */
    public volatile int startIndex;

    /**
     * Each waiting PLAY sets this to true, and setAutoResume(false) clears it. playlistArrived
     * reads it to decide whether the loaded list is taken and played.
     */
    private volatile boolean autoResume;

    /**
     * The id of the playlist a PLAY waits for, null when it waits for none.
     */
    private volatile String pendingPlaylistId;

    /**
     * Registered only while a PLAY waits and the intent names a manager prefix. stopWaiting
     * unregisters it.
     */
    private BroadcastReceiver pendingReceiver;

    /**
     * The very object the screen holds is shared, so setState's writes to its playerState show up
     * in that screen's rows.
     */
    private volatile Playlist playlist;

    private volatile PlayerState state = PlayerState.Stopped;

    private volatile AudioItem currentItem;

    private volatile boolean prepared;

    private volatile boolean streaming;

    /**
     * Set to -1 whenever no track is prepared and for live streams. seekTo refuses to act while it
     * is negative.
     */
    private volatile int duration = -1;

    private volatile String nowPlayingText;

    /**
     * Read only when no playlist is held. With a list held, the list's own repeatMode wins.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Taken from the last PLAY that carried it, and sent back with every state broadcast.
     */
    private int playerType;

    private MediaPlayer player;

    private Handler handler;

    private LocalBroadcastManager broadcaster;

    /**
     * Told by a playlist manager, on its worker thread, that a saved playlist was loaded. The
     * playlist a PLAY waits for is played from here.
     */
    public static void onPlaylistLoaded(final Playlist _playlist)
    {
        // instance is read once, so a service being destroyed at the same moment is either used
        // whole or skipped. The post moves the work from the manager's worker thread onto the main
        // thread, where the other state changes happen.
        final AudioService service = instance;
        if(service != null && _playlist != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.playlistArrived(_playlist);
                }
            });
        }
    }

    /**
     * Told by a playlist manager, on its worker thread, that a playlist was expanded; it is given
     * the expanded list. A player holding the same screen's list takes the expanded one, as that
     * screen's PLAYLIST_EXPANDED receiver does, so it plays the new tracks even when the screen is
     * stopped.
     */
    public static void onPlaylistExpanded(final Playlist _expanded)
    {
        final AudioService service = instance;
        if(service != null && _expanded != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Playlist current = service.playlist;
                    // The held list is replaced only when matches accepts the expanded one. Any
                    // other screen's expansion leaves playback alone.
                    if(current != null && current.matches(_expanded))
                    {
                        service.setPlaylist(_expanded);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Posts go to the main looper, so the static hooks land on the same thread as the
        // MediaPlayer callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        // instance is set last, once handler and broadcaster exist, because the static hooks use
        // both.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent _intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent _intent, int _flags, int _startId)
    {
        // A null intent, or an unknown action, does nothing but return.
        String action = _intent == null ? null : _intent.getAction();
        if(ACTION_PLAY.equals(action))
        {
            // A PLAY without the extra keeps the previous player type.
            playerType = _intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = _intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = _intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist current = playlist;
            // For example, a PLAY naming "b" while list "a" is held waits for "b" to load. A PLAY
            // naming "a", or naming no list, plays from the held list at once.
            if(playlistId != null && (current == null || !playlistId.equals(current.id)))
            {
                waitForPlaylist(_intent, playlistId, index);
            }
            else
            {
                // Any earlier wait is cancelled first, so a late load of another list cannot take
                // over this playback.
                stopWaiting();
                play(index);
            }
        }
        else if(ACTION_PAUSE.equals(action))
        {
            stopWaiting();
            pause();
        }
        else if(ACTION_STOP.equals(action))
        {
            stopWaiting();
            stop();
        }
        else if(ACTION_NEXT.equals(action))
        {
            stopWaiting();
            Playlist current = playlist;
            // advance returning false, for example at the end of a list, leaves the player as it
            // is.
            if(current != null && current.advance(Playlist.AdvanceReason.MANUAL))
            {
                startTrack(current.getCurrentItem());
            }
        }
        else if(ACTION_PREVIOUS.equals(action))
        {
            stopWaiting();
            Playlist current = playlist;
            if(current != null && current.previous())
            {
                startTrack(current.getCurrentItem());
            }
        }
        // After the process is killed the service is not recreated, so commands that were never
        // delivered are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // instance is cleared first, so static hooks arriving during teardown do not post to this
        // service.
        instance = null;
        stopWaiting();
        releasePlayer();
        super.onDestroy();
    }

    public PlayerState getPlayerState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Holds the list (the very object) for the next actions; starts nothing.
     */
    public void setPlaylist(Playlist _playlist)
    {
        playlist = _playlist;
        if(_playlist != null)
        {
            // The new list learns the current state right away, so its rows show the right icon
            // before the next state change.
            _playlist.playerState = state;
        }
    }

    /**
     * The track being prepared or played, null when stopped.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * In ms, -1 when no track is prepared.
     */
    public int getCurrentPosition()
    {
        MediaPlayer current = player;
        return prepared && current != null ? current.getCurrentPosition() : -1;
    }

    /**
     * In ms, -1 when unknown (nothing prepared, or a live stream).
     */
    public int getDuration()
    {
        return duration;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /**
     * The current track comes from a URL.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    public void seekTo(int _position)
    {
        // A negative duration stands for nothing prepared or a live stream, and the seek is then
        // ignored. The position broadcast is sent only after a real seek.
        if(prepared && player != null && duration >= 0)
        {
            player.seekTo(_position);
            Intent broadcast = broadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, _position);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist current = playlist;
        return current != null ? current.repeatMode : repeatMode;
    }

    /**
     * What a finished track leads to: itself again, the next one (round to the first at the end),
     * or the next one until the end.
     */
    public void setRepeatMode(Playlist.RepeatMode _mode)
    {
        repeatMode = _mode;
        Playlist current = playlist;
        if(current != null)
        {
            // The held list gets the mode too, since getRepeatMode reads it from there.
            current.repeatMode = _mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist current = playlist;
        return current != null ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * With false, a playlist a PLAY waits for is not started when it arrives.
     */
    public void setAutoResume(boolean _autoResume)
    {
        autoResume = _autoResume;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the track at an index of the held list (-1: its current track, or the first). The
     * paused current track resumes; the one already playing or preparing goes on.
     */
    private void play(int _index)
    {
        // An empty or missing list ends in an error broadcast and the Stopped state, not an
        // exception.
        Playlist current = playlist;
        if(current == null || current.size() == 0)
        {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        int index = _index;
        if(index == -1)
        {
            // Example: with -1 and a valid current index of 3, track 3 plays. If the current index
            // is not valid, track 0 plays.
            index = current.isValidIndex(current.getCurrentIndex()) ? current.getCurrentIndex() : 0;
        }
        AudioItem item = current.getItem(index);
        if(item == null)
        {
            fail(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The index is set before the early return, so the list's current row follows the request
        // even when the playing track goes on unchanged.
        current.setCurrentIndex(index);
        // The same track, when not stopped, is never restarted: Paused resumes, and Playing or
        // Preparing is left alone. Any other track, or a stopped player, gets a fresh MediaPlayer
        // through startTrack.
        if(player != null && AudioItem.areSame(item, currentItem) && state != PlayerState.Stopped)
        {
            if(state == PlayerState.Paused)
            {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(item);
    }

    private void pause()
    {
        if(state == PlayerState.Playing && player != null)
        {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        // The player is released and the service asks to stop itself. This is the only place
        // stopSelf is called.
        releasePlayer();
        currentItem = null;
        nowPlayingText = getString(R.string.no_track);
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /**
     * Prepares a track and plays it once prepared. The now-playing text is set before the
     * Preparing broadcast, whose receivers read it.
     */
    private void startTrack(AudioItem _item)
    {
        // The old player is released first, which also resets prepared, duration and streaming.
        // Late callbacks from it are ignored by the player-identity checks.
        releasePlayer();
        Playlist current = playlist;
        currentItem = _item;
        // This is a first guess: for a non-asset track, the cache lookup below decides whether it
        // really streams.
        streaming = !_item.isAsset();
        // With an empty or null title, the uri is shown instead.
        nowPlayingText = _item.title != null && _item.title.length() > 0 ? _item.title : _item.uri;
        // Order matters: the state goes to Preparing, then the track change, then the text change,
        // all before any data source is set.
        setState(PlayerState.Preparing);
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        Intent textChanged = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcaster.sendBroadcast(textChanged);

        MediaPlayer newPlayer = new MediaPlayer();
        newPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        newPlayer.setOnPreparedListener(this);
        newPlayer.setOnCompletionListener(this);
        newPlayer.setOnErrorListener(this);
        // The field is set before the data source, so fail's releasePlayer also releases this
        // player when setup throws.
        player = newPlayer;
        try
        {
            if(_item.isAsset())
            {
                String folder = current == null ? null : current.folder;
                // Example: folder "kicau" and uri "a.mp3" open "kicau/a.mp3". A null or empty
                // folder opens "a.mp3" from the assets root.
                AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.length() == 0
                        ? _item.uri : folder + "/" + _item.uri);
                try
                {
                    newPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
                finally
                {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so the asset is closed even when setup fails.
                    asset.close();
                }
            }
            else
            {
                // A complete copy in the shared audio cache is played rather than the URL.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // An empty string stands for no cached copy, so the length check below needs no
                // null test.
                String cached = cache != null && cache.isCached(_item.uri) ? cache.getPath(_item.uri) : "";
                // A cached path is used only when its file exists on disk. A map entry whose file
                // is gone falls back to the URL.
                streaming = cached.length() == 0 || !new File(cached).exists();
                newPlayer.setDataSource(streaming ? _item.uri : cached);
            }
            // Preparation runs asynchronously, and playback starts in onPrepared.
            newPlayer.prepareAsync();
        }
        catch(IOException | RuntimeException e)
        {
            e.printStackTrace();
            fail(getString(R.string.error_unable_to_play, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer _player)
    {
        // Callbacks from a player that has since been replaced are ignored.
        if(_player != player)
        {
            return;
        }
        AudioItem item = currentItem;
        // A live stream always reports -1, so seekTo stays disabled for it whatever MediaPlayer
        // returns.
        duration = item != null && item.source == AudioItem.TrackType.LIVE_STREAM ? -1 : _player.getDuration();
        prepared = true;
        _player.start();
        setState(PlayerState.Playing);
    }

    /**
     * A finished track leads to the next one as the repeat mode says, or to Stopped.
     */
    @Override
    public void onCompletion(MediaPlayer _player)
    {
        if(_player != player)
        {
            return;
        }
        Playlist current = playlist;
        // With COMPLETED, the list's repeat mode decides what comes next. A false result, or no
        // list, stops the service.
        if(current != null && current.advance(Playlist.AdvanceReason.COMPLETED))
        {
            startTrack(current.getCurrentItem());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer _player, int _what, int _extra)
    {
        if(_player == player)
        {
            fail(getString(R.string.error_unable_to_play, nowPlayingText));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance or stop a second time.
        return true;
    }

    /**
     * Stops, then reports the error: the Stopped broadcast would clear an error shown before it.
     */
    private void fail(String _message)
    {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        Intent error = broadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, _message);
        broadcaster.sendBroadcast(error);
    }

    private void releasePlayer()
    {
        prepared = false;
        duration = -1;
        streaming = false;
        if(player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState _state)
    {
        // The state is written into the held playlist so the list rows match. The broadcast
        // carries the state's enum name and the player type.
        state = _state;
        Playlist current = playlist;
        if(current != null)
        {
            current.playerState = _state;
        }
        Intent changed = broadcast(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, _state.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(changed);
    }

    private static Intent broadcast(String _action)
    {
        Intent broadcast = new Intent(_action);
        // An IntentFilter only matches when it lists every category of the intent, so receivers
        // must include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    /**
     * Download and play: the PLAY names a playlist this player does not hold. Its load intent is
     * sent, and the track is played when the manager reports that playlist loaded; a manager that
     * cannot load it ends the wait with an error.
     */
    private void waitForPlaylist(Intent _intent, String _playlistId, int _index)
    {
        // Only one wait exists at a time, and a new wait drops the previous one's receiver.
        stopWaiting();
        String title = _intent.getStringExtra(EXTRA_TITLE);
        if(title != null && title.length() > 0)
        {
            // The requested title becomes the now-playing text while the list loads. An empty or
            // missing title keeps the old text.
            nowPlayingText = title;
        }
        PendingIntent loadIntent = _intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if(loadIntent == null)
        {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        // The wait state is set before the intent is sent, so a load reported immediately still
        // finds it.
        pendingPlaylistId = _playlistId;
        startIndex = _index;
        autoResume = true;
        String managerPrefix = _intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a manager prefix, no failure broadcast is heard. The wait then ends only when
        // the list arrives or a later action cancels it.
        if(managerPrefix != null)
        {
            pendingReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context _context, Intent _broadcast)
                {
                    // The null check drops a broadcast that comes after the wait already ended.
                    // stopWaiting unregisters before fail reports the error.
                    if(pendingPlaylistId != null)
                    {
                        stopWaiting();
                        fail(getString(R.string.error_no_playlist));
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(pendingReceiver, filter);
        }
        try
        {
            loadIntent.send();
        }
        catch(PendingIntent.CanceledException e)
        {
            // A cancelled load intent ends the wait at once with the no-playlist error.
            stopWaiting();
            fail(getString(R.string.error_no_playlist));
        }
    }

    private void playlistArrived(Playlist _playlist)
    {
        String waitingFor = pendingPlaylistId;
        // Load reports for any other list, or that come when nothing is pending, are ignored.
        if(waitingFor != null && waitingFor.equals(_playlist.id))
        {
            stopWaiting();
            // With autoResume false, the loaded list is neither taken nor played, but the wait
            // still ends.
            if(autoResume)
            {
                setPlaylist(_playlist);
                play(startIndex);
            }
            // startIndex goes back to 0 whether or not playback started.
            startIndex = 0;
        }
    }

    private void stopWaiting()
    {
        pendingPlaylistId = null;
        // The receiver exists only for a wait with a manager prefix, so it is unregistered only
        // when present.
        if(pendingReceiver != null)
        {
            broadcaster.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }
}
