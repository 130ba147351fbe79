/*
 * Lists the tracks of one playlist and drives a playback service and a download cache service from
 * that list. The activity binds both services in onStart and unbinds them in onStop. The list is
 * either built at once from resource arrays or loaded and expanded by a playlist manager service,
 * which answers with local broadcasts. PlaylistManagerReceiver installs each new list, hands it to
 * the playback service and starts a CacheSyncTask that lines up each track's cache state with the
 * files on disk and the player. Player events arrive as broadcasts in AudioServiceReceiver and
 * update the control bar only while the service plays this activity's list. The fields playlist,
 * audioService and audioCacheService hold the state the callbacks, receivers and menus share.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class Audio492314 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemLongClickListener {

    // -------------------------------------------------------------------------
    // AudioServiceReceiver
    // -------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Called by LocalBroadcastManager on the main thread, so it can touch views directly. The
         * receiver is registered in onStart and unregistered in onStop, so nothing reaches it
         * while the activity is stopped.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this
            // activity's list. Events about another playlist never touch this screen's seek
            // bar, buttons or title.
            if (!isPlayingCurrent()) {
                return;
            }

            // The state extra must be the exact name of an AudioService.PlayerState constant,
            // because valueOf throws for null or for any other string instead of falling through
            // to the default case.
            if ("net.fenrito.dev.masterkicauburungjalak.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.STATE");
                intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state) {
                // Preparing shows the pause button ahead of playback and rewinds the seek bar and
                // time to zero. The title is taken from the service because a new track may be
                // starting.
                case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                // refreshPlaybackUi reads the duration and position again and reschedules the
                // once-a-second progress poll, so a resumed or new track gets a correct bar.
                case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    }
                    break;

                // A paused player makes the elapsed time blink. Every other state calls stopBlink,
                // which ends the blinking and leaves the time visible.
                case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    break;

                case Stopped:
                    {
                        // onStop sets seekBar to null, so a Stopped event that arrives after a
                        // restart looks the bar up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The no_track placeholder is kept as it is. Any real title is blanked, so
                        // a stopped player shows an empty title and not the last song.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                default:
                    break;
                }

                // Rows draw their own playing or paused marks, so every state change redraws the
                // list. recyclerView is set in onCreate before any receiver is registered, which
                // is why it is not checked for null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the duration that refreshPlaybackUi
                    // passes to seekBar.setMax, so it can be shown on the bar and formatted for
                    // the label without conversion.
                    int position = intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the player is stopped and the title shows a
                // real track, the new text is replaced by an empty string. For example, stopped
                // with title "Song A" and new text "Song B" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // AudioCacheServiceReceiver
    // -------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * A cache map loaded after the cache service connected is synced with the list too.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            startCacheSync();
        }
    }

    // -------------------------------------------------------------------------
    // SetRingtoneReceiver
    // -------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // -------------------------------------------------------------------------
    // TrackInfoCallbackHandler (callback for local and remote file metadata tasks)
    // -------------------------------------------------------------------------

    static class TrackInfoCallbackHandler
        extends DialogResultRunnable {

        public TrackInfoCallbackHandler(Audio492314 owner, AudioItem item) {
            super(owner, item);
        }

        /**
         * The owner reference yields null once the activity is gone. The metadata result is then
         * dropped and no dialog is shown on a dead activity.
         */
        @Override
        public void onSuccess(final DialogResult result) {
            Audio492314 owner = (Audio492314 )this.owner.get();
            if (owner != null) {
                owner.showTrackInfo(item, result);
            }
        }
    }

    // -------------------------------------------------------------------------
    // MetadataDialogCallback (callback for live stream metadata task)
    // -------------------------------------------------------------------------

    static class MetadataDialogCallback
        extends DialogResultRunnable {

        public MetadataDialogCallback(Audio492314 owner, AudioItem item) {
            super(owner, item);
        }

        /**
         * Like TrackInfoCallbackHandler, it sends the result to showTrackInfo. That method posts
         * to the UI handler, so it does not matter which thread calls onSuccess.
         */
        @Override
        public void onSuccess(final DialogResult result) {
            Audio492314 owner = (Audio492314 )this.owner.get();
            if (owner != null) {
                owner.showTrackInfo(item, result);
            }
        }
    }

    // -------------------------------------------------------------------------
    // NoPendingTrackRunnable
    // -------------------------------------------------------------------------

    static class NoPendingTrackRunnable
        implements Runnable {

        /**
         * Held weakly so that a runnable still queued on the handler does not keep a finished
         * activity in memory.
         */
        final WeakReference < Audio492314 > owner;

        public NoPendingTrackRunnable(Audio492314 owner) {
            this.owner = new WeakReference <> (owner);
        }

        @Override
        public void run() {
            // Removing the dialog, not just dismissing it, makes the next showDialog call build a
            // fresh progress dialog and run onPrepareDialog again, which starts a new fetch.
            Audio492314 activity = owner.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    // -------------------------------------------------------------------------
    // AssetErrorRunnable
    // -------------------------------------------------------------------------

    static class AssetErrorRunnable
        implements Runnable {

        final WeakReference < Audio492314 > owner;
        final AudioItem pendingTrackItem;

        public AssetErrorRunnable(Audio492314 owner, AudioItem pendingTrackItem) {
            this.owner = new WeakReference <> (owner);
            this.pendingTrackItem = pendingTrackItem;
        }

        /**
         * Like NoPendingTrackRunnable, run only takes down the progress dialog, and only if the
         * activity is still alive.
         */
        @Override
        public void run() {
            Audio492314 activity = owner.get();
            if (activity != null) {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    // -------------------------------------------------------------------------
    // CacheSyncTask
    // -------------------------------------------------------------------------

    final class CacheSyncTask
        extends AsyncTask {

        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * service fields through it from a worker thread.
         */
        Audio492314 activity;

        /**
         * Returns Boolean.TRUE when any cache entry was changed, so onPostExecute redraws the list
         * only then. Without a playlist or a bound cache service it changes nothing and returns
         * false. isCancelled is checked before each track, so cancelling in onStop stops the loop
         * between tracks.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            boolean updateNeeded = false;

            if (playlist != null && audioCacheService != null) {
                // Both policy flags are read once per run, so a policy change during the run takes
                // effect on the next sync.
                boolean externalCache = CachePolicy.isExternalCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                int trackCount;
                int ix;

                if (activity.audioService != null) {
                    // When the service plays some other list, nowPlaying is the empty item.
                    // isSameTrack then does not match any track here, and every PLAYING or
                    // STREAMING mark in this list is reset below.
                    boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    trackCount = activity.playlist.size();
                    for (ix = 0; ix < trackCount && !isCancelled(); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isPlayingItem = item.isSameTrack(nowPlaying);

                        // Only tracks the cache service already knows are reconciled. Tracks it
                        // has never seen keep no entry.
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                // An offline item needs external caching and an existing cache file...
                                if (!(externalCache && activity.isCacheFileComplete(cacheItem.fileName))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    updateNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download is promoted to offline when its file is
                                // present on external cache, and reset to READY otherwise. Either
                                // way the list must be redrawn.
                                if (externalCache && activity.isCacheFileComplete(cacheItem.fileName)) {
                                    audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.READY);
                                }

                                updateNeeded = true;
                            }

                            // QUEUED entries start downloading when auto download is on, except
                            // for uncacheable items and live streams. A PLAYING or STREAMING mark
                            // on a track the player is not playing becomes STOPPED. For example,
                            // track 3 marked STREAMING while the service plays track 5 of this
                            // list is set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    audioCacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                      cacheState == CacheItem.CacheState.STREAMING) &&
                                     (!isPlayingCurrent || !isPlayingItem)) {
                                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updateNeeded = true;
                            }
                        }

                        // The playing track's entry follows the player: STREAMING or PLAYING while
                        // it plays, PAUSED while it is paused. Any other player state skips the
                        // track through continue and leaves its entry and updateNeeded unchanged.
                        if (isPlayingCurrent && isPlayingItem) {
                            CacheItem.CacheState cacheState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            audioCacheService.setState(uri, cacheState);
                            updateNeeded = true;
                        }
                    }
                }
                else {
                    // Without an audio service only the cache file state is synced...

                    trackCount = activity.playlist.size();
                    // Same file check as the branch above but with no player, so no PLAYING,
                    // STREAMING or PAUSED marks are set or cleared and no queued downloads start.
                    for (ix = 0; ix < trackCount && !isCancelled(); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                if (!(externalCache && activity.isCacheFileComplete(cacheItem.fileName))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    updateNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (externalCache && activity.isCacheFileComplete(cacheItem.fileName)) {
                                    audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.READY);
                                }

                                updateNeeded = true;
                            }
                        }
                    }
                }
            }

            // The task is a raw AsyncTask, so the flag goes back as an Object and onPostExecute
            // casts it to Boolean again.
            return new Boolean(updateNeeded);
        }

        /**
         * Runs on the UI thread. A task cancelled by onStop skips the redraw even if it already
         * finished its work, and the list may have been dropped by then.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean updateNeeded = (Boolean )result;

            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo: cache entries changed before the cancel remain, and the list is redrawn
         * by the next sync or state event.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    // -------------------------------------------------------------------------
    // PlaylistManagerReceiver
    // -------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's replies to the LOAD, EXPAND and SAVE intents this activity sends,
         * and its errors. Registered only between onStart and onStop.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service shares the new playlist if it has none yet or
                // already plays this activity's playlist...

                boolean shareAfterLoad = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));

                // Repeat and shuffle modes are reapplied to the loaded playlist...

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes come from the stored player preferences, so a loaded file cannot bring
                // back a shuffle or repeat choice the user has since changed.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list comes from the manager class's getLoadedPlaylist, the same place
                // savePlaylistFile and expandPlaylist fill. A null result installs nothing, and
                // the broadcast then has no effect.
                Playlist playlist = Audio492314_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {
                    // shareAfterLoad was computed against the old list. Replacing the field first
                    // means syncServicePlaylist, refreshList and the cache sync all work on the
                    // new list.
                    Audio492314.this.playlist = playlist;

                    Audio492314.this.playlist.repeatMode = repeatMode;
                    Audio492314.this.playlist.shuffleMode = shuffleMode;

                    // If the service is playing the same list, its current track is carried over
                    // to the new list, so the playing row stays highlighted after a reload.
                    syncServicePlaylist(Audio492314.this.playlist);

                    refreshList();
                    startCacheSync();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The list is written back through the manager's SAVE action, with the current
                    // modes applied, under the same file name that loadPlaylist reads.
                    savePlaylistFile();

                    // The service receives the new list object when it had none or was already on
                    // this list. Both then share one object, so index changes on either side are
                    // seen by the other.
                    if (shareAfterLoad) {
                        audioService.setPlaylist(Audio492314.this.playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // refreshPlaybackUi never starts the blink, so a list that arrives while this
                    // list is paused restarts it here.
                    if (audioService != null &&
                        isPlayingCurrent() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager returns no saved list, the list is rebuilt from the resource
                // arrays by expansion. The EXPANDED broadcast then installs it and stops the
                // spinner.
                expandPlaylist();
            }
            else if ("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service shares the new playlist if it has none yet or
                // already plays this activity's playlist...

                boolean shareAfterLoad = audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist));

                // Repeat and shuffle modes are reapplied to the expanded playlist...

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The same install steps as PLAYLIST_LOADED, with the modes again taken from
                // preferences. The file is not saved here because the expand intent asks the
                // manager to save after expanding.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio492314_PlaylistManager.getLoadedPlaylist();

                if (playlist != null) {
                    Audio492314.this.playlist = playlist;

                    Audio492314.this.playlist.repeatMode = repeatMode;
                    Audio492314.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio492314.this.playlist);

                    refreshList();
                    startCacheSync();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shareAfterLoad) {
                        audioService.setPlaylist(Audio492314.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when no list came back, so a failed expand does not leave
                // the refresh action spinning.
                stopRefreshAnimation();
            }
            else if ("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the manager's extra prefix, not the activity prefix of the
                // action names. Only an expand error changes the screen, by stopping the spinner.
                String stateString = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.STATUS");

                if (stateString != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Name of the cache index file that selectFile selects when the cache service connects.
     */
    protected static final String CACHE_INDEX_FILENAME = "audio_cache.dat";

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a ringtone, notification or alarm request.
     */
    protected static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Keys in this activity's private preferences written by savePlaybackState. refreshList reads
     * STATE_LISTINDEX back to restore the scroll position.
     */
    protected static final String STATE_PLAYER_STATE = "playerState";
    protected static final String STATE_CURRENT_TRACK = "currentTrack";
    protected static final String STATE_LISTINDEX = "listIndex";

    /**
     * These three codes are used in three ways: as the context menu group ids for the sound
     * entries, as the pendingRequestCode values, and as the runtime permission request codes that
     * onRequestPermissionsResult maps back to a sound type.
     */
    protected static final int RINGTONE_REQUEST_CODE = 1;
    protected static final int NOTIFICATION_REQUEST_CODE = 2;
    protected static final int ALARM_REQUEST_CODE = 3;

    /**
     * Ids for the activity's managed dialogs. A dialog is built once in onCreateDialog and filled
     * in onPrepareDialog on every showDialog call until removeDialog drops it.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so the info dialog and
     * the refresh state survive recreation.
     */
    protected static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    protected static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    protected static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    protected static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    protected static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    protected static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    protected static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    protected static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    protected static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    /**
     * Stores refreshAnimationPending, so a spinner requested before the menu existed starts after
     * recreation.
     */
    protected static final String INDETERMINATE_ACTION_KEY = "StartProgressWhenActionReady";
    protected static final String PLAYLIST_REFRESH_ACTION_KEY = "NeedRefreshAction";
    protected static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    protected static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Yields "audio_event", the lower-cased type name followed by a suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means the default text id has not been looked up yet. onCreate fills it once, and it is
     * used for the default share text.
     */
    int defaultTextId = -1;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * The sound request waiting for a permission: the group code and the track position. -1 in
     * either field means nothing is waiting. Every path ends by clearing both fields, whether the
     * request was carried out, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * Initial tints, replaced in onCreate by applyThemeColors and again when the toolbar colors
     * arrive.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * One toast is reused, so rapid shuffle or repeat messages replace each other and do not queue
     * up.
     */
    private Toast toast = null;

    /**
     * Looked up lazily by the setters. onStop clears titleView and seekBar so they are looked up
     * again after a restart.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Built once in the constructor and used both for binding and for unbinding, which requires
     * the same object each time.
     */
    private ServiceConnection serviceConnection;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the title text and is saved in state. Code compares it with no_track to tell a
     * placeholder from a real title.
     */
    private String statusText;

    /**
     * serviceBound is set when the connection arrives. bindRequested is set as soon as bindService
     * is called. Together they keep onStart and playTrack from binding twice, and let onStop
     * unbind a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean cacheBound;
    private ServiceConnection cacheConnection;

    /**
     * Visibility the next blink tick applies. It starts false, so the first tick hides the elapsed
     * time.
     */
    private boolean blinkState;
    private BlinkHelper blinkTimer;
    /**
     * Created with the constructor thread's looper, the main thread for an activity, so runnables
     * posted from task callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * by whichever comes last: onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once both the list and the service exist. It is cleared when used.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the list can be expanded. Only then does onCreateOptionsMenu keep the refresh
     * action.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;

    private Runnable progressRunnable;
    /**
     * Set when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
     * starts the spinner once the item has been created.
     */
    private boolean refreshAnimationPending;

    /**
     * Whether the track types and files arrays describe a list that has to be expanded through the
     * manager rather than built on the spot.
     */
    private boolean playlistExpandable;

    /**
     * All six menu switches start true, so every optional entry is offered. The ringtone entry
     * also needs a phone.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Track whose metadata is being fetched. It is saved as a parcelable, so onCreate can see a
     * fetch was in progress. It is cleared as soon as the result or an error is handled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, so no result arrives for a dead screen.
     */
    InfoLoaderTask trackInfoTask;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's text, saved on rotation and reapplied after the dialog is
     * laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri by isNewHtml. When they are equal, no metadata fetch runs
     * and the info dialog opens with an empty result.
     */
    volatile String lastBadHtml;

    /**
     * The most recent cache sync, which onStop cancels.
     */
    private CacheSyncTask syncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private ConnectionHelper cacheController;

    /**
     * Read again from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last toolbar background color, also painted on the control bar.
     */
    private int toolbarColor;

    /**
     * Builds the two service connections and the two UI runnables once per instance, so each
     * lifecycle call reuses the same objects.
     */
    public Audio492314() {
        super();

        serviceConnection = new ServiceConnection() {

            // The binder must be a ServiceBinder. Its serviceRef can give null, and then
            // audioService is null and every service step below is skipped. The order matters: the
            // UI is refreshed, then the lists are reconciled, then any pending autoplay starts on
            // the reconciled list.
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                refreshPlaybackUi();

                if (audioService != null && isPlayingCurrent() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service playlist takes this activity's playlist; a
                    // matching one replaces the activity's playlist...

                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    else if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's list object keeps the activity's current index
                        // and the player's in step. The adapter is switched to the same object so
                        // rows show the playing track.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An autoplay request that arrived before the service consumes the service
                    // here. It is cleared so that refreshList does not start it a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Indicators show the stored modes even when no list has been installed yet.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(final ComponentName arg0) {
                // audioService keeps its last value. onStop still unbinds because bindRequested is
                // only cleared there.
                serviceBound = false;
            }

        };

        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(final ComponentName className, final IBinder binder) {
                // The cache index file is selected before the legacy index name is passed to
                // mergeAndDelete. A sync then runs because the cache service's map may now hold
                // states for this list.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.selectFile(CACHE_INDEX_FILENAME);

                final String legacyCacheIndexFile = "Audio492314_cache.dat";
                audioCacheService.mergeAndDelete(legacyCacheIndexFile);

                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(final ComponentName arg0) {
                // Clearing cacheBound lets the next onStart bind again.
                cacheBound = false;
                cacheController = null;
            }

        };

        // Each BlinkHelper tick flips the elapsed time label between visible and hidden. Nothing
        // happens while the label has not been looked up yet.
        blinkState = false;
        blinkTimer = new BlinkHelper(new Runnable() {

            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkState) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkState = !blinkState;
                }
            }

        });

        // Polls the player once a second and reschedules itself only while the player is playing,
        // so the poll ends by itself on pause or stop. A position of -1 shows 0:00, and the seek
        // bar clamps the -1 progress to zero.
        progressRunnable = new Runnable() {

            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                        else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                }
            }

        };
    }

    // -------------------------------------------------------------------------
    // onItemClick()
    // -------------------------------------------------------------------------

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row being removed, play
        // nothing.
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // -------------------------------------------------------------------------
    // populateContextMenu()
    // -------------------------------------------------------------------------

    @Override
    public final void populateContextMenu(final ContextMenu menu, final int position) {
        // Each entry's item id is the track position and its group id selects the action.
        // onContextItemSelected decodes the two in that order. An invalid position or a missing
        // list adds no entries.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info dialog. Only a real item gets it, together with its
            // title as the menu header.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // hasPhone also returns true when there is no telephony manager, so only devices that
        // report no phone type lose the ringtone entry.
        if (showRingtoneOption && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The cache entries of a remote track are offered only where their handlers would act, as
        // its cache state and the player show.
        if (item != null && item.isRemote() && audioCacheService != null) {
            // getItem is dereferenced at once, so the cache service must return an entry even for
            // a uri it has never stored.
            CacheItem entry = audioCacheService.getItem(item.uri);
            boolean cached = audioCacheService.isCached(item.uri);
            boolean loading = entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING;
            // current needs this list playing, the row being the current index, and the player
            // playing or paused. Because isPlayingCurrent checks audioService first, audioService
            // is not null whenever the later calls run.
            boolean current = isPlayingCurrent() && playlist.isCurrentIndex(position)
                && (audioService.isPlaying() || audioService.isPaused());

            // Download is offered only for a cacheable track that is not a live stream and is
            // neither cached nor in progress. A failed or cancelled entry also gets the retry
            // entry. For example, an entry in ERROR shows groups 11 and 12.
            if (CachePolicy.canDownload() && item.isCacheable() && !item.source.isLiveStream() && !cached && !loading) {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                if (entry.state == CacheItem.CacheState.ERROR || entry.state == CacheItem.CacheState.CANCELLED) {
                    menu.add(12, position, 0, R.string.audio_context_menu_retry);
                }
            }
            if (loading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Group 14 for a cached track and 15 for streaming. Both lead to the same playTrack
            // call.
            menu.add(cached ? 14 : 15, position, 0, cached ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_stream);
            if (current && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind is offered for the current track or for any track with saved progress above
            // zero.
            if (audioService != null && (current || entry.progress > 0)) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            // Delete is offered only for cached tracks, and only while the policy allows
            // downloads.
            if (cached && CachePolicy.canDownload()) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    // -------------------------------------------------------------------------
    // getActivityTitleForAnalytics()
    // -------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492314_activity_title);
    }

    // -------------------------------------------------------------------------
    // getActivityTypeForAnalytics()
    // -------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // -------------------------------------------------------------------------
    // onActivityResult()
    // -------------------------------------------------------------------------

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The settings screen returns no useful result code, so the permission is checked again.
        // When it was granted, the waiting sound request goes on to the storage permission step.
        // When it was refused, the request is dropped.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (Audio492314.this.canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    saveWithPermission(pendingRequestCode, pendingRequestValue);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // -------------------------------------------------------------------------
    // onBackPressed()
    // -------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // -------------------------------------------------------------------------
    // onClick()
    // -------------------------------------------------------------------------

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play always hands this whole list to the service before starting, so it takes over from
        // any other list. The current index is sent, or 0 when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    Audio492314.this, audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio492314.this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio492314.this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When this list is playing, the service moves to the previous track. Otherwise only
            // the list's cursor moves and the rows are redrawn, and nothing plays until play is
            // pressed.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio492314.this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio492314.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, Audio492314.this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Audio492314.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    // -------------------------------------------------------------------------
    // onContextItemSelected()
    // -------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist position set in populateContextMenu. -1 marks an item that
        // isn't bound to a track.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        // showDialog builds or reuses the progress dialog. Its onPrepareDialog then starts the
        // fetch for pendingTrackItem, so the item must be set before showDialog is called.
        if (group == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        Intent intent = null;

        switch (group) {
        // Sound entries first need the system write-settings access. With it, saveWithPermission
        // goes on to the storage permission and then to setAsSound. Without it,
        // ensureWriteSettings sends the user to the settings screen and onActivityResult resumes
        // the request.
        case RINGTONE_REQUEST_CODE:
            if (showRingtoneOption) {
                if (canWriteSettings()){
                    saveWithPermission(RINGTONE_REQUEST_CODE, position);
                }else{
                    ensureWriteSettings(RINGTONE_REQUEST_CODE, position);
                }
            }
            break;

        case NOTIFICATION_REQUEST_CODE:
            if (showNotificationOption) {
                if (canWriteSettings()){
                    saveWithPermission(NOTIFICATION_REQUEST_CODE, position);
                }else{
                    ensureWriteSettings(NOTIFICATION_REQUEST_CODE, position);
                }
            }
            break;

        case ALARM_REQUEST_CODE:
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    saveWithPermission(ALARM_REQUEST_CODE, position);
                } else {
                    ensureWriteSettings(ALARM_REQUEST_CODE, position);
                }
            }
            break;

        case 4:
            if (showShareOption) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The share text is the track's title, details and uri. If it is empty,
                        // the default listening text is shared instead.
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        nowPlayingText = nowPlayingText.length() == 0 ?
                            getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId)) :
                            nowPlayingText;

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 11: // download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code because PendingIntents that
                    // differ only in extras count as the same, and would otherwise replace each
                    // other across tracks.
                    int requestCode = RequestCodeGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", position);
                    playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                    }
                    playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio492314_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TITLE", title);
                    }

                    // A second PendingIntent reloads the saved list file. It travels inside the
                    // play intent, so whoever fires the play intent after the download can also
                    // reload the list.
                    Intent loadIntent = Audio492314_PlaylistManager.buildLoadIntent(this, "Audio492314_playlist.json");
                    playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (autoPlayIntent != null) {
                        // When the cache service is bound it is called directly. Otherwise the
                        // same uri, autoplay flag and autoplay intent go to it through a DOWNLOAD
                        // start intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else {
                            intent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", true);
                            intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            break;

        case 12: // download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                // Plain download with no autoplay. It goes directly to the bound service, or
                // through a start intent when the service is not bound.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    }
                    else {
                        intent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case 13: // cancel download
            if (playlist != null) {
                // Cancelling needs the bound cache service. If it is not bound, the entry does
                // nothing.
                if (audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

        case 14:
        case 15:
            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case 16: // pause
            // Pause and stop act only when this list is playing and the row is the current track.
            // startIndex and auto resume are reset first.
            if (audioService != null && isPlayingCurrent() && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                intent = new Intent(audioService.getPauseAction(), null,
                    Audio492314.this, audioService.getClass());
                startService(intent);
            }
            break;

        case 17: // stop
            if (audioService != null && isPlayingCurrent() && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                intent = new Intent(audioService.getStopAction(), null,
                    Audio492314.this, audioService.getClass());
                startService(intent);
            }
            break;

        case 18: // rewind
            if (audioService != null && playlist != null) {
                boolean contentsChanged = false;

                // For the current track of the playing list, the player seeks to zero and the
                // saved progress is cleared. For any other track only the saved progress is
                // cleared, and only when the cache service is bound. The rows are redrawn only
                // after a change.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }

                    contentsChanged = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);

                    contentsChanged = true;
                }

                if (contentsChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19: // delete
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    // Deletes the cached file for the track, directly through the bound service or
                    // with a DELETE start intent.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(audioItem.uri);
                    }
                    else {
                        intent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Known groups report the selection as handled even when their conditions stopped them
        // from acting.
        return true;
    }

    // -------------------------------------------------------------------------
    // onCreate()
    // -------------------------------------------------------------------------

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492314_activity_title);

        // With the inflated id set to NO_ID, the inflated controls keep the id from their own
        // layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six control buttons route to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view. Later code calls its adapter methods without
        // checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextId == -1) {
            defaultTextId = DefaultTextProvider.getDefaultTextId(this);
        }

        boolean stateRestored;

        // stateRestored is true when the info dialog was showing or a fetch was in progress. It
        // then forces a max age of 0 for the saved list below.
        if (savedInstanceState != null) {
            stateRestored = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = stateRestored;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                stateRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            // The restored title is shown at once so the bar does not flash no_track before the
            // service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimationPending = savedInstanceState.getBoolean(INDETERMINATE_ACTION_KEY);
            needRefresh = savedInstanceState.getBoolean(PLAYLIST_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        else {
            stateRestored = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // Each creation reads the autoplay request again from the launching intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is not loading, expandable lists load the saved file and fixed lists
        // are built synchronously from the resource arrays. Otherwise needRefresh is recomputed
        // only on a fresh start, because saved state carries it.
        if (!Audio492314_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio492314_track_types, R.array.Audio492314_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // A saved playlist up to a day old is reused unless state was restored...
                loadPlaylist(!showingTrackInfo && !stateRestored ? 86400000L : 0L);
            }
            else {
                // Fixed lists are built here from the four resource arrays with the stored modes,
                // and refreshList creates the adapter at once. No manager broadcast is needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio492314/playlist_926435_341420_492314";
                builder = builder.fromResources(this, R.array.Audio492314_track_files,
                    R.array.Audio492314_track_titles,
                    R.array.Audio492314_track_descriptions,
                    R.array.Audio492314_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492314_track_types, R.array.Audio492314_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner is only requested here. The menu does not exist yet, so it starts in
            // onCreateOptionsMenu.
            if (Audio492314_PlaylistManager.isBusy(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the colors of the toolbar theme, since the toolbar colors are not known yet.
        applyThemeColors(-1);
    }

    // -------------------------------------------------------------------------
    // onCreateDialog()
    // -------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            {
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset. OK and cancel both clear
                // showingTrackInfo, so the dialog is not restored after rotation.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
                return trackInfoDialog;
            }

        case DIALOG_GETTING_TRACK_INFO:
            {
                // Cancelling stops the fetch with an interrupt, clears the pending item so it is
                // not saved, and removes the dialog so the next request prepares it afresh. With
                // no task running, the cancel only closes the dialog.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });

                return progress;
            }

        default:
            return super.onCreateDialog(id);
        }
    }

    // -------------------------------------------------------------------------
    // onCreateOptionsMenu()
    // -------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon, or removed when the share action is turned
        // off.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action survives only for expandable lists. Its item is kept so the spinner
        // can be attached, and a spinner requested earlier starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // -------------------------------------------------------------------------
    // onDelayedAdLoad()
    // -------------------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // -------------------------------------------------------------------------
    // onDestroy()
    // -------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps a late result from posting a dialog to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    // onOptionsItemSelected()
    // -------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // The goto_current_track entry always shows the no_current_track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position and current track are stored before expanding, because
            // refreshList scrolls back to the stored index once the new list arrives.
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The repeat entries set the mode without a toast. Without a list they fall through to the
        // base class.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else {
                handled = false;
            }
            break;

        case R.id.share:
            {
                String nowPlayingText = "";

                // A prepared player shares its own title, plus the uri for a remote track.
                // Otherwise the list's current item is shared. An empty result becomes the default
                // text. For example, a title "Tune" on a remote item gives the listening text for
                // "Tune", a space, then the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                nowPlayingText = nowPlayingText.length() == 0
                    ? getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId))
                    : nowPlayingText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
            }
            break;

        // handled stays false for both shuffle entries, so the base class also receives them after
        // the mode is set.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio492314.this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    // -------------------------------------------------------------------------
    // onPause()
    // -------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();

        // Each pause stores the scroll position and current track, so the next refreshList in this
        // activity returns there.
        savePlaybackState();
        retainingInstance = false;
    }

    // -------------------------------------------------------------------------
    // onPrepareDialog()
    // -------------------------------------------------------------------------

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each of the five sections, artist, album, year, stream stats and description, shows
            // its heading, divider and text only when its value is non-empty, and hides all three
            // otherwise. A missing title falls back to the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's text is laid out.
                            // Before layout there is nothing to scroll.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            }
            break;

        case DIALOG_GETTING_TRACK_INFO:
            {
                // onPrepareDialog runs on each showDialog, so each show starts exactly one fetch.
                // The result arrives through showTrackInfo or TrackInfoReceiver.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    // A live stream is fetched only when its uri differs from lastBadHtml. When
                    // they are equal, showTrackInfo opens the dialog with the empty result, which
                    // shows the title and description only.
                    if (item.source.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataListener callback = new MetadataListener(this, item);

                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);

                            // Dialog will be shown when task completes...
                        }
                        else {
                            showTrackInfo(item, DialogResult.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoReceiver callback =
                            new TrackInfoReceiver(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try {
                                // Asset names are resolved under the list's folder when it has
                                // one. For example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String fileName = item.uri;
                                String path = playlist.folder;
                                if (path != null && !"".equals(path)) {
                                    fileName = path + "/" + fileName;
                                }

                                task.execute(getAssets().openFd(fileName));
                                // Dialog will be shown when task completes...
                            }
                            catch (final IOException x) {
                                // If the asset can't be opened, the state is cleared and the info
                                // dialog shows title and description alone, on a later UI pass.
                                x.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        }
                        else {
                            // Any other source is read by a remote task from the uri.
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);

                            // Dialog will be shown when task completes...
                        }
                    }
                }
                else if (uiHandler != null) {
                    // With no item to fetch, the progress dialog is removed and a toast says so, on
                    // a later UI pass.
                    uiHandler.post(new TrackInfoFailureTask(this));
                }
            }
            break;

        default:
            break;
        }
    }

    // -------------------------------------------------------------------------
    // onPrepareOptionsMenu()
    // -------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The check marks follow the stored preferences, so the menu agrees with the indicators
        // even before a list exists.
        int checked;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                checked = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;

                MenuItem checkedItem = subMenu.findItem(checked);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                checked = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    checked = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checked = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem checkedItem = subMenu.findItem(checked);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // -------------------------------------------------------------------------
    // onRequestPermissionsResult()
    // -------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The code tells the sound type and pendingRequestValue gives the position. For example,
        // code 2 with position 5, once granted, sets track 5 as the notification sound. Both
        // pending fields are cleared afterwards whatever the result.
        switch (requestCode) {
        case RINGTONE_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case NOTIFICATION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case ALARM_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    // -------------------------------------------------------------------------
    // onRestart()
    // -------------------------------------------------------------------------

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from another screen, an expandable list is expanded again if the manager last
        // expanded it, or reloaded if the saved file is at most 86400000 ms (24 hours) old.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus state = Audio492314_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // -------------------------------------------------------------------------
    // onRestoreInstanceState()
    // -------------------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // -------------------------------------------------------------------------
    // onResume()
    // -------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }

    // -------------------------------------------------------------------------
    // onRetainCustomNonConfigurationInstance()
    // -------------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // -------------------------------------------------------------------------
    // onSaveInstanceState()
    // -------------------------------------------------------------------------

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only while a fetch is running. The scroll offset is read from
        // the live dialog view before the text fields are saved.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(INDETERMINATE_ACTION_KEY, refreshAnimationPending);
        outState.putBoolean(PLAYLIST_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    // -------------------------------------------------------------------------
    // onStart()
    // -------------------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference change made elsewhere
        // applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type 0 go in the binding intent. Both flags guard the call
        // so a bind still in flight is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.audio.action.START", null, this,
                AudioService.class);

            serviceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start. onStop unregisters it and sets the field to
        // null, which allows the next registration.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.broadcast.STATE_CHANGED");

            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.POSITION_CHANGED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.TRACK_CHANGED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_SET");

            filter.addAction("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The cache service's LOADED broadcast starts another sync once its map is available.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.AudioCache.broadcast.LOADED");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // On a first start the connection has not arrived yet, so this shows the no-track state
        // until onServiceConnected refreshes the bar again.
        refreshPlaybackUi();
    }

    // -------------------------------------------------------------------------
    // onStop()
    // -------------------------------------------------------------------------

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is written out on stop unless the manager is busy saving or
            // expanding it.
            if (!Audio492314_PlaylistManager.isBusy(this)) {
                savePlaylistFile();
            }
        }
        // Cancelling the sync keeps a late onPostExecute from redrawing a stopped screen.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds even a bind that has not connected yet, so the service is never left bound to a
        // stopped activity.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    // -------------------------------------------------------------------------
    // onToolbarSwatchReady()
    // -------------------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(final int backColor, final int titleTextColor) {
        // -1 means no toolbar color. The control bar then keeps its color, and applyThemeColors
        // falls back to the theme's text color.
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    // -------------------------------------------------------------------------
    // onUserLeaveHint()
    // -------------------------------------------------------------------------

    @Override
    protected void onUserLeaveHint() {
    }

    // -------------------------------------------------------------------------
    // setContentView()
    // -------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ---------------------------------------------------------------------
    // buildNowPlayingText()
    // ---------------------------------------------------------------------

    private String buildNowPlayingText(final AudioItem item) {
        // Builds the title followed by the non-empty artist, album and year in parentheses, then
        // the uri for a remote track. For example, title "Song", artist "Artist", no album and
        // year "1999" give "Song (Artist, 1999)". A track with no title gives its uri alone. The
        // result is always wrapped in the listening_to text.
        String result = "";

        if (item != null) {
            result = item.title;

            if (result != null && result.length() > 0) {
                String value;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";

                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                value = item.uri;
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += value;
                }
            }
            else {
                result = "";
                String value = item.uri;
                if (value != null && value.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    // ---------------------------------------------------------------------
    // canWriteSettings()
    // ---------------------------------------------------------------------

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android 6.0 writing system settings needs no runtime grant
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // From API 23 this is the access the user grants on the system write-settings screen.
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // -------------------------------------------------------------------------
    // ensureWriteSettings()
    // -------------------------------------------------------------------------

    private void ensureWriteSettings(final int requestCode, final int position){
        // The request is stored first because the settings screen returns through
        // onActivityResult, which has no other way to know which track and sound type it was for.
        pendingRequestCode = requestCode;
        pendingRequestValue = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                    // OK opens the write-settings screen for this app's package. Cancel, or
                    // dismissing the dialog, drops the waiting request.
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the user to grant write settings permission
                        Intent write_settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        write_settings.setData(Uri.parse("package:net.fenrito.dev.masterkicauburungjalak"));
                        startActivityForResult(write_settings, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                    }
                }

            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }

        });

    }

    // -------------------------------------------------------------------------
    // showConfirmDialog()
    // -------------------------------------------------------------------------

    private void showConfirmDialog(final String message,
        final DialogInterface.OnClickListener onClickListener,
        final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    // -------------------------------------------------------------------------
    // showToast()
    // -------------------------------------------------------------------------

    private void showToast(final String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // -------------------------------------------------------------------------
    // savePlaylistFile()
    // -------------------------------------------------------------------------

    private void savePlaylistFile() {
        final String filename = "Audio492314_playlist.json";
        Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.action.SAVE",
            null, this, Audio492314_PlaylistManager.class);
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", filename);

        // The list is placed in the manager's slot before the SAVE intent is started, so that
        // whatever the manager saves is this list with its current modes.
        Audio492314_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    // -------------------------------------------------------------------------
    // setAsSound()
    // -------------------------------------------------------------------------

    private void setAsSound(final int position, final int type) {
        // Checks in order: external storage mounted, a list, a valid item, not a live stream, and
        // a phone for ringtones. The first one that fails shows its message and stops. Only then
        // is SetRingtoneService started with the item, its folder and the sound type.
        boolean canUseExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!canUseExternalStorage) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    // -------------------------------------------------------------------------
    // setCurrentTime()
    // -------------------------------------------------------------------------

    private void setCurrentTime(final String value) {
        // Looked up lazily because receivers can fire before the bar has been found.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    // -------------------------------------------------------------------------
    // expandPlaylist()
    // -------------------------------------------------------------------------

    private void expandPlaylist() {
        final Intent expanderIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio492314_PlaylistManager.class);

        // The slot is seeded with an empty list carrying this list's path, id and modes. The
        // manager expands it from the four resource ids, saves it under the given file name
        // because of the save flag, and the receiver installs it when the EXPANDED broadcast
        // arrives.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio492314/playlist_926435_341420_492314";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio492314_PlaylistManager.setLoadedPlaylist(builder.build());

        expanderIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio492314_track_files);

        expanderIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio492314_track_titles);

        expanderIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio492314_track_descriptions);

        expanderIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio492314_track_types);

        final String FILENAME = "Audio492314_playlist.json";
        expanderIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", FILENAME);

        expanderIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        startRefreshAnimation();
    }

    // -------------------------------------------------------------------------
    // savePlaybackState()
    // -------------------------------------------------------------------------

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is, so restoring the position
            // never points at a partly hidden row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LISTINDEX, listIndex);

                    if (playlist != null) {
                        // The list's player state name and current index are written together with
                        // the scroll position. commit writes them to storage before the call
                        // returns.
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // getSoundTypeName()
    // -------------------------------------------------------------------------

    private String getSoundTypeName(int type) {
        int textId;

        // Only the three RingtoneManager types have a name. Any other value throws, so callers
        // must pass one of them.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            textId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            textId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            textId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(textId);
    }

    // -------------------------------------------------------------------------
    // getPlayerPrefs()
    // -------------------------------------------------------------------------

    private SharedPreferences getPlayerPrefs() {
        // A named preferences file, so any code that opens the same name shares the repeat and
        // shuffle choices.
        return getSharedPreferences("net.fenrito.dev.masterkicauburungjalak.AudioActivity", MODE_PRIVATE);
    }

    // -------------------------------------------------------------------------
    // getRepeatMode()
    // -------------------------------------------------------------------------

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // The stored name must match a RepeatMode constant. OFF is the default when nothing is
        // stored. The fallback chain below applies only when no preferences object comes back.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // -------------------------------------------------------------------------
    // getShuffleMode()
    // -------------------------------------------------------------------------

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Same scheme as getRepeatMode, under the PLAYLIST_MODE key, with SEQUENTIAL as the
        // default.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // -------------------------------------------------------------------------
    // hasPhone()
    // -------------------------------------------------------------------------

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone, so only devices that report
        // PHONE_TYPE_NONE are treated as phone-less.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // ---------------------------------------------------------------------
    // isNewHtml()
    // ---------------------------------------------------------------------

    private boolean isNewHtml(final String newHtml) {
        // Null is never new, so a live stream without a uri is never fetched.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    // ---------------------------------------------------------------------
    // isCacheFileComplete()
    // ---------------------------------------------------------------------

    private boolean isCacheFileComplete(final String fileName) {
        // True only when the cache service is bound and a file exists at the non-empty path. The
        // file's size or contents are not checked.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(fileName).exists();
    }

    // ---------------------------------------------------------------------
    // loadPlaylist()
    // ---------------------------------------------------------------------

    private void loadPlaylist(final long maxAge) {
        // The manager reads the file and may reject it as older than maxAge milliseconds. The
        // result arrives as a LOADED or NOT_LOADED broadcast.
        final String fileName = "Audio492314_playlist.json";
        final Intent loaderIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.action.LOAD", null,
            this, Audio492314_PlaylistManager.class);
        loaderIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", fileName);
        loaderIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loaderIntent);
    }

    // ---------------------------------------------------------------------
    // syncServicePlaylist()
    // ---------------------------------------------------------------------

    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service with no list simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validateState();

                // When the service holds a different playlist object of another list than the
                // new one, the method returns before setPlaylist. The service keeps playing its
                // own list untouched.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist...

                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only if its item is still the track the
                    // player holds. Otherwise that track is searched for in the new list, first as
                    // an item and then by uri. For example, the playing uri at index 4 of the old
                    // list and index 6 of the new one makes 6 current.
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentTrack = audioService.getCurrentItem();
                        if (serviceCurrentTrack != null) {
                            currentTrack = newPlaylist.indexOf(serviceCurrentTrack);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(serviceCurrentTrack.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list copies the player's state, so rows draw playing or paused correctly
                // right away.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // -------------------------------------------------------------------------
    // refreshPlaybackUi()
    // -------------------------------------------------------------------------

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call. When this list is not playing, the bar, times,
        // title and buttons are reset to the idle state. When it is, the duration, position and
        // title come from a prepared player.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces only a missing view, a missing text or the
                    // no_track placeholder, so an error message or a blanked title is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    // A duration of -1 shows 0:00.
                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTime(durationText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list plays, so the setProgress calls
                // from polling and broadcasts do not feed back into the player.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }

                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    // -------------------------------------------------------------------------
    // startCacheSync()
    // -------------------------------------------------------------------------

    /**
     * The tracks' cache states are brought in line with the files and the player. The cache
     * service's connection, the list's arrival and the cache map's load each start it, so it runs
     * once the list and the map are both there, whichever comes last.
     */
    private void startCacheSync() {
        // activity is set before execute, so doInBackground never sees it as null.
        syncTask = new CacheSyncTask();
        syncTask.activity = Audio492314.this;
        syncTask.execute();
    }

    // -------------------------------------------------------------------------
    // stopBlink()
    // -------------------------------------------------------------------------

    private void stopBlink() {
        // Nothing happens until the time view has been looked up. Otherwise blinking stops and the
        // time is left visible, never hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // -------------------------------------------------------------------------
    // startRefreshAnimation()
    // -------------------------------------------------------------------------

    private void startRefreshAnimation() {
        boolean start;

        // A ProgressBar set as the action view replaces the refresh icon while the manager works.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            start = false;
        }
        else {
            // Started once the refresh action exists...
            start = true;
        }

        refreshAnimationPending = start;
    }

    // -------------------------------------------------------------------------
    // stopRefreshAnimation()
    // -------------------------------------------------------------------------

    private void stopRefreshAnimation() {
        // Clearing the action view brings back the refresh icon. The pending flag is cleared in
        // every case.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshAnimationPending = false;
    }

    // -------------------------------------------------------------------------
    // isPlayingCurrent()
    // -------------------------------------------------------------------------

    private boolean isPlayingCurrent() {
        // The single test for "the service plays this screen's list" used across the class.
        return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    // -------------------------------------------------------------------------
    // showTrackInfo()
    // -------------------------------------------------------------------------

    void showTrackInfo(final AudioItem item, final DialogResult result) {
        // The fields are cleared at once so that a save in the meantime does not record a fetch
        // that has already finished. The dialog work is posted to the UI thread whatever thread
        // the callback ran on.
        trackInfoTask = null;
        pendingTrackItem = null;

        Handler handler = uiHandler;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText;

                    // A real result puts the song title under the item title, separated by two
                    // line breaks, and fills the stream stats: online when status is non-zero,
                    // then current and unique, peak and max listeners, and bitrate. For example,
                    // "Radio" with song "Tune" becomes "Radio", a blank line, then "Tune".
                    if (result != null && result != DialogResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = result.getSongTitle().length() > 0
                            ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                            : item.title;

                        shoutcastText =
                            getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Stream metadata has no artist, album or year, so those sections are hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }

            });
        }
    }

    // -------------------------------------------------------------------------
    // clearTrackInfo(), updateTrackInfoViews(), prepareTrackInfoDialog()
    // -------------------------------------------------------------------------

    /**
     * The first step of TrackInfoReceiver and ShowTrackInfoTask, which show the info dialog
     * themselves: the fetch is over, so it is neither cancelled nor saved any more.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Fills the views of a built info dialog from the trackInfo fields, as showing it does.
     */
    void updateTrackInfoViews() {
        if (trackInfoDialog != null) {
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    /**
     * New track info always opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // -------------------------------------------------------------------------
    // setShuffleMode()
    // -------------------------------------------------------------------------

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The activity's list is shuffled each time SHUFFLE is chosen. Choosing SEQUENTIAL
            // only sets the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is shuffled unless it already has this playlist's order...

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // The new mode is saved to preferences so that every later getShuffleMode call returns it.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // -------------------------------------------------------------------------
    // updateShuffleIndicator()
    // -------------------------------------------------------------------------

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int indicatorColor;

            // SHUFFLE keeps the current icon tinted with the primary color. SEQUENTIAL sets the
            // plain shuffle icon with the secondary tint.
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorColor = secondaryColor;
                break;

            case SHUFFLE:
                indicatorColor = primaryColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // -------------------------------------------------------------------------
    // setRepeatMode()
    // -------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Repeat is set on the service and on the list separately, since the service may hold
        // another list.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // -------------------------------------------------------------------------
    // updateRepeatIndicator()
    // -------------------------------------------------------------------------

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int indicatorColor;

            // ONE_TRACK uses the repeat-one icon, and both repeating modes use the primary tint.
            // OFF uses the plain icon with the secondary tint.
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorColor = secondaryColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorColor = primaryColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicatorColor = primaryColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // -------------------------------------------------------------------------
    // updatePlayPauseButtons()
    // -------------------------------------------------------------------------

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while playing is requested and this list is the one playing,
        // and the play button shows otherwise, so exactly one of the two is visible whenever both
        // are found.
        boolean isPlaying = playing && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // ---------------------------------------------------------------------
    // applyThemeColors()
    // ---------------------------------------------------------------------

    private void applyThemeColors(final int newColor) {
        // -1 takes the primary color from the toolbar theme's primary text. The secondary color is
        // derived from that theme, and equals the primary color when there is no toolbar theme.
        // Playback controls, the title and the times use the primary color. The shuffle and repeat
        // indicators start with the secondary color until their update methods tint them again.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }
        else {
            primaryColor = newColor;
        }
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }

        ImageView imageView = null;
        TextView textView = null;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    // ---------------------------------------------------------------------
    // saveWithPermission()
    // ---------------------------------------------------------------------

    private void saveWithPermission(int requestCode, int position) {
        // The request is stored first because the rationale dialog and onRequestPermissionsResult
        // both read it later.
        pendingRequestCode = requestCode;
        pendingRequestValue = position;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used as the request code, so
                                // onRequestPermissionsResult can map the answer back to a sound
                                // type.
                                ActivityCompat.requestPermissions(
                                    Audio492314.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestValue = -1;
                        }

                    });
                return;
            }

            ActivityCompat.requestPermissions(
                Audio492314.this,
                new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            return;
        }

        // With storage access already granted, the sound is set at once and the waiting request is
        // cleared.
        switch (requestCode) {
        case RINGTONE_REQUEST_CODE:
            setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;
        case NOTIFICATION_REQUEST_CODE:
            setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case ALARM_REQUEST_CODE:
            setAsSound(position, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    // ---------------------------------------------------------------------
    // setTotalTime()
    // ---------------------------------------------------------------------

    private void setTotalTime(String value) {
        // Looked up lazily like the other bar views.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    // ---------------------------------------------------------------------
    // setTrackTitle()
    // ---------------------------------------------------------------------

    private void setTrackTitle(String value) {
        // statusText is updated even when the view is missing, so the title is saved and compared
        // correctly.
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    // ---------------------------------------------------------------------
    // playTrack()
    // ---------------------------------------------------------------------

    private void playTrack(int position) {
        if (playlist != null) {
            // The list's index moves even when nothing ends up playing, for example when the
            // adapter has no item at that position.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        // The service receives this list before the PLAY intent, so the track index refers to this
        // list.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                Audio492314.this, audioService.getClass());
            intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", position);
            startService(intent);

            // The title view is dropped so the next setTrackTitle looks it up again.
            titleView = null;
            // When not bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the bar when the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    // ---------------------------------------------------------------------
    // refreshList()
    // ---------------------------------------------------------------------

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter. Later calls only swap in the new list, so the scroll
        // position and view holders are kept.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio492314);

            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row that savePlaybackState stored, or to the top when none was
        // stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(STATE_LISTINDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            // A requested track starts only if the player is stopped, or paused on a different
            // list. For example, paused on another list with autoPlayTrack 2 plays track 2, while
            // paused on this list keeps the pause and drops the request.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }

                samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

}
