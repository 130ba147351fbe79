/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls and a
 * seek bar. It drives a bound AudioService by sending it start-service intents, and it reflects
 * the service's state from local broadcasts. The playlist is either built at once from resource
 * arrays or loaded and expanded by Audio492312_PlaylistManager, whose broadcasts replace the
 * playlist field and pass it on to the audio service. A bound AudioCacheService keeps per-track
 * download states, which a background CacheSyncTask brings in line with the files on disk and with
 * the player. A per-track context menu offers setting the track as ringtone, notification or alarm
 * sound after a write-settings and storage permission flow, sharing, a track-info dialog and cache
 * actions. onStart binds both services and registers the receivers and onStop undoes this, so
 * broadcasts reach the screen only while it is started.
 */
package net.fenrito.dev.masterkicauburungjalak;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Clicks on the control buttons arrive through onClick and row clicks through onItemClick;
 * populateContextMenu fills each row's context menu, and onContextItemSelected carries out the
 * chosen entry.
 */
public class Audio492312 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemLongClickListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR actions, and unregistered in onStop. Every branch sits behind
     * isPlayingThisPlaylist, so broadcasts sent while the service plays another playlist leave
     * this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio492312.this.isPlayingThisPlaylist()) {
                if ("net.fenrito.dev.masterkicauburungjalak.broadcast.STATE_CHANGED".equals(action)) {
                    String audioStateStr = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.STATE");
                    intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlayerState constant; a missing or
                    // unknown name makes valueOf throw.
                    switch (AudioService.PlayerState.valueOf(audioStateStr)) {
                        // A new track is starting. The title comes from the service, the pause
                        // button shows, the paused blink stops, and the seek bar and current time
                        // go back to zero before position updates arrive.
                        case Preparing:
                            if (Audio492312.this.audioService != null) {
                                Audio492312.this.setTrackTitle(Audio492312.this.audioService.getNowPlayingText());
                            }
                            Audio492312.this.updatePlayPauseButtons(true);
                            Audio492312.this.stopBlinking();
                            if (Audio492312.this.seekBar != null) {
                                Audio492312.this.seekBar.setProgress(0);
                            }
                            Audio492312.this.setCurrentTime("0:00");
                            break;
                        // The title is blanked unless it already shows the no_track text, so that
                        // message stays visible once it has been set.
                        case Stopped:
                            Audio492312.this.resetSeekBar();
                            Audio492312.this.updatePlayPauseButtons(false);
                            Audio492312.this.stopBlinking();
                            if (Audio492312.this.statusText != null && !Audio492312.this.statusText.equals(Audio492312.this.getString(R.string.no_track))) {
                                Audio492312.this.setTrackTitle("");
                            }
                            break;
                        // updatePlaybackUi reads the duration and position again and schedules
                        // progressUpdater, so the seek bar moves while the track plays.
                        case Playing:
                            Audio492312.this.updatePlaybackUi();
                            Audio492312.this.updatePlayPauseButtons(true);
                            Audio492312.this.stopBlinking();
                            break;
                        // A blinking current time marks the paused state; the Preparing, Stopped
                        // and Playing branches each stop it.
                        case Paused:
                            Audio492312.this.updatePlayPauseButtons(false);
                            Audio492312.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, whose look depends on the player state;
                    // recyclerView is set in onCreate, before onStart registers this receiver.
                    RecyclerView.Adapter recyclerAdapter = Audio492312.this.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio492312.this.seekBar != null) {
                        // A missing extra counts as position 0. The value is in the same units as
                        // the seek bar's max, which updatePlaybackUi sets from getDuration.
                        int position = intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.extra.SEEK_POSITION", 0);
                        Audio492312.this.seekBar.setProgress(position);
                        Audio492312.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no_track string. Otherwise, when the
                    // service is stopped and the title shows something other than no_track, the
                    // text becomes empty, so a late text after a stop does not bring a title back.
                    // Example: service Stopped, title showing a song name, new text arrives, and
                    // the title ends up blank.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio492312.this.getString(R.string.no_track);
                    } else if (!(audioService == null || audioService.getPlayerState() != AudioService.PlayerState.Stopped || Audio492312.this.statusText == null || Audio492312.this.statusText.equals(Audio492312.this.getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    Audio492312.this.setTrackTitle(nowPlayingText);
                } else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.TRACK_CHANGED".equals(action)) {
                } else {
                    // An error message replaces the title; a broadcast without the message leaves
                    // the title unchanged.
                    if ("net.fenrito.dev.masterkicauburungjalak.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio492312.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as cacheConnection does; doInBackground and onPostExecute
         * reach the playlist, both services and the list through it.
         */
        Audio492312 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a worker thread. With a bound audio service, each playlist item's cache entry is
         * checked against its file and against the player; without one, only the file checks run.
         * Returns whether any entry changed, which decides the list refresh in onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changes = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isExternalCacheEnabled();
                boolean downloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the current track is an empty item,
                    // and stale PLAYING or STREAMING entries are stopped below by the
                    // !playingThisPlaylist test, whatever isSameTrack returns.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // pass between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisTrackPlaying = item.isSameTrack(currentTrack);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry flagged downloaded keeps the flag only while the
                                // external cache is enabled and its file exists; otherwise the
                                // flag is cleared and the run counts as changed.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFileFound(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileFound(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.READY);
                                    }
                                    changes = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only with auto-download on,
                                // and only for a cacheable track that is not a live stream;
                                // starting it does not count as a change.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !thisTrackPlaying)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This runs whether or not the
                            // cache service already holds an entry for the uri, and while playing
                            // or paused it marks a change on every run.
                            if (playingThisPlaylist && thisTrackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; the continue statements
                    // skip entries that already agree with the disk, so only repaired entries
                    // count as changes.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFileFound(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileFound(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.READY);
                                    }
                                }
                                changes = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return new Boolean(changes);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only after an uncancelled run that
            // changed something, and only while the list exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts, registered in onStart. LOADED and EXPANDED both
     * replace the playlist with the manager's loaded one while keeping the stored repeat and
     * shuffle modes; NOT_LOADED starts an expansion, and SAVED needs no work here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            Playlist loadedPlaylist;
            if ("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service exists and holds no playlist or
                // one matching the current one, so a load does not hand the new list to a service
                // busy with another playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // The modes are read before the playlist field is replaced, since getRepeatMode
                // and getShuffleMode fall back to the playlist's own modes when no preferences are
                // available.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // The manager hands the playlist over through a static field rather than the
                // broadcast's extras.
                loadedPlaylist = Audio492312_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist carries the service's current track over into the new
                    // playlist before the list and the indicators are redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving starts the manager's SAVE action; its PLAYLIST_SAVED broadcast is not
                    // handled here.
                    savePlaylist();
                    if (updateService) {
                        // audioService is non-null here because updateService was cleared when it
                        // was null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist gets its
                    // blinking time back after the controls are redrawn.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so it is expanded from the resource arrays, which
                // also shows the refresh spinner.
                expandPlaylist();
            } else if ("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same hand-over as for LOADED, but without saving, since the expansion was
                // started with SAVE_AFTER_EXPANDING, and without redrawing the playback controls.
                // The spinner is hidden even when no playlist came back.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                loadedPlaylist = Audio492312_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!"net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Only ERROR_EXPANDING needs work: it hides the spinner that expandPlaylist
                // showed. The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                // a missing extra is ignored.
                if ("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        switch (PlaylistStatus.valueOf(statusStr)) {
                            case ERROR_EXPANDING:
                                hideRefreshSpinner();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    private static boolean ready = true;
    /**
     * Shared by all instances and read only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in playerConnection's onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected and onStop leave the reference in place and change only the binding
     * flags.
     */
    private AudioService audioService;
    /**
     * On connection the controls are redrawn and the playlists reconciled. A service with no
     * playlist, or an empty one, takes this screen's playlist. One already holding a matching
     * playlist keeps it, and the screen adopts the service's instance, so both share one object
     * with one current index. A non-matching playlist in the service is left alone, and a track
     * requested through AutoPlayTrack then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio492312.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio492312.this.serviceBound = true;
            Audio492312.this.updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (!(playlist == null || audioService == null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // The adapter must show the adopted instance too, so that the rows reflect
                        // the same object the service plays from.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // autoPlayTrack is reset to -1 after use, so a later reconnect, for example after
                // onStop and onStart, does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio492312.this.serviceBound = false;
        }
    };
    /**
     * Together with serviceBinding this guards bindService and unbindService: onStart binds only
     * when neither flag is set, and onStop unbinds when either is.
     */
    private boolean serviceBound;

    private ImageButton pauseButton;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView trackTitleView;
    private AudioCacheService cacheService;
    /**
     * On connection the cache service is pointed at audio_cache.dat and given
     * Audio492312_cache.dat through mergeAndDelete before the sync task starts, so the sync sees
     * the entries after that step.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio492312.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio492312.this.cacheBound = true;
            Audio492312.this.cacheService.selectFile("audio_cache.dat");
            Audio492312.this.cacheService.mergeAndDelete("Audio492312_cache.dat");
            // The tracks' cache states are brought in line with the files and the player.
            Audio492312.this.cacheSyncTask = new CacheSyncTask();
            Audio492312.this.cacheSyncTask.activity = Audio492312.this;
            Audio492312.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio492312.this.cacheBound = false;
            Audio492312.this.connectionHelper = null;
        }
    };
    private boolean cacheBound;
    private ConnectionHelper connectionHelper;
    // Toggles the current time's visibility while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (Audio492312.this.currentTimeView != null) {
                // INVISIBLE keeps the view's space, so the controls do not shift while blinking.
                if (Audio492312.this.blinkOn) {
                    Audio492312.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio492312.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkOn starts false, so the first tick hides the time, the second shows it, and
                // they keep alternating until stopBlinking.
                Audio492312.this.blinkOn = !Audio492312.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service for the position once a second and reschedules itself on the seek bar only
     * while the service is playing, so it stops after a pause or stop. A position of -1 shows
     * 0:00, and the seek bar clamps that -1 progress to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio492312.this.audioService != null) {
                if (Audio492312.this.seekBar != null) {
                    int nextPosition = Audio492312.this.audioService.getCurrentPosition();
                    if (nextPosition != -1) {
                        Audio492312.this.seekBar.setProgress(nextPosition);
                        Audio492312.this.setCurrentTime(TimeFormatter.format(nextPosition));
                    } else {
                        Audio492312.this.seekBar.setProgress(nextPosition);
                        Audio492312.this.setCurrentTime("0:00");
                    }
                    if (Audio492312.this.audioService.isPlaying()) {
                        Audio492312.this.seekBar.postDelayed(Audio492312.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private boolean pendingAutoPlay;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 meaning none. It is used and reset by
     * onServiceConnected or refreshPlaylistView, whichever finds both service and playlist first.
     */
    private int autoPlayTrack = -1;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    protected RecyclerView recyclerView;
    /**
     * Compared with a track's uri by isNewUrl, and saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The track whose info is being looked up while progress dialog 3 is up. It is kept across
     * recreation as a parcelable, and a restored one makes onCreate use a maximum age of 0 for a
     * playlist load.
     */
    AudioItem pendingTrack;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills the views only when it is
     * set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, read from its scroll view in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's contents, set by fillTrackInfo and kept across
     * recreation; a null or empty section is hidden with its heading.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    InfoLoaderTask infoTask;
    /**
     * Comes from Playlist.isExpandable over the track arrays and decides between loading the saved
     * playlist and building it at once; needRefresh keeps the refresh menu item.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    /**
     * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * then shows it.
     */
    private boolean refreshSpinning;
    private ImageButton playButton;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * alarmEnabled, notificationEnabled, ringtoneEnabled and shareEnabled gate the matching
     * context menu entries and their handlers; all start enabled.
     */
    private boolean alarmEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sound type pending across permission prompts, 1 for ringtone, 2 for notification and 3 for
     * alarm, which also serves as the request code; -1 here and in pendingTrackIndex means nothing
     * is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * True from bindService until onStop unbinds, so a binding whose connection has not arrived
     * yet is still released in onStop.
     */
    private boolean serviceBinding = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private int lastRotation = -1;
    private boolean retainingInstance;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing; comparing
     * it with the no_track string decides whether titles are blanked or replaced.
     */
    private String statusText;
    /**
     * -1 until onCreate asks DefaultTextProvider; the text fills share messages that would
     * otherwise be empty.
     */
    int defaultTextId = -1;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    private int toolbarColor;
    /**
     * primaryColor and accentColor keep this start value until applyToolbarTheme sets them from
     * the theme or the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Created with the activity on the main thread, so its posts run there; it shows track info
     * and lookup failures outside dialog preparation.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the share text for an item: the title, then any non-empty artist, album and year in
     * parentheses separated by commas, then a space and the uri for a remote item. Without a title
     * the uri alone is used. Example: title Song, artist A, album B and no year give Song (A, B).
     * The result always passes through the listening_to string, even when the text is empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                // The parentheses appear only when at least one of the three parts is present; a
                // title alone stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String titleDisplay = title + " (";
                    if (hasArtist) {
                        titleDisplay = titleDisplay + artist;
                        if (hasAlbum) {
                            titleDisplay = titleDisplay + ", " + album;
                        }
                        if (hasYear) {
                            titleDisplay = titleDisplay + ", " + year;
                        }
                    } else if (hasAlbum) {
                        titleDisplay = titleDisplay + album;
                        if (hasYear) {
                            titleDisplay = titleDisplay + ", " + year;
                        }
                    } else if (hasYear) {
                        titleDisplay = titleDisplay + year;
                    }
                    title = titleDisplay + ")";
                }
                nowPlayingText = title;
                if (audioItem.isRemote()) {
                    String addressText = audioItem.uri;
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + addressText;
                }
            } else {
                String addressText = audioItem.uri;
                if (addressText != null && addressText.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlayingText});
    }

    /**
     * Stores the sound type and track, then sets the sound at once when write-external-storage is
     * granted and clears the pending state. Otherwise a permission request starts, directly or
     * after a rationale dialog, with the type as request code, and onRequestPermissionsResult
     * finishes the job.
     */
    private void checkStoragePermissionThenSet(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        // Any other result means the write permission is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // -1 and -2 are DialogInterface's positive and negative button ids; only
                        // OK goes on to the system request, and any other answer drops the pending
                        // request.
                        switch (i) {
                            case -2:
                                Audio492312.this.permissionRequestCode = -1;
                                Audio492312.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio492312.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio492312.this.permissionRequestCode);
                                return;
                            default:
                                Audio492312.this.permissionRequestCode = -1;
                                Audio492312.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio492312.this.permissionRequestCode = -1;
                        Audio492312.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Maps the menu's type numbers to RingtoneManager types; any other number only clears the
        // pending state.
        switch (type) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load Audio492312_playlist.json with the given maximum age; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes
     * 86400000, one day, or 0 when track info is being restored.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.action.LOAD", null, this, Audio492312_PlaylistManager.class);
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", "Audio492312_playlist.json");
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener permissionClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, permissionClickListener).setNegativeButton(android.R.string.cancel, permissionClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With a real DialogResult, told apart from DialogResult.empty() by identity, the title gains
     * the song title after a blank line, and the stream text lists status, listeners, peak,
     * maximum and bitrate on separate lines. Otherwise the title stands alone and the stream
     * section is empty. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, DialogResult dialogResult) {
        String shoutcast;
        if (dialogResult != null && dialogResult != DialogResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (dialogResult.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + dialogResult.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A status of 0 reads as offline, any other value as online.
            shoutcast = getString(dialogResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(dialogResult.currentListeners), Integer.valueOf(dialogResult.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(dialogResult.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(dialogResult.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(dialogResult.bitrate)});
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the lookup state at once, then on the handler removes progress dialog 3, fills the
     * fields and opens dialog 2 scrolled to the top. Posting keeps this out of onPrepareDialog,
     * from which it can be reached.
     */
    void showTrackInfo(final AudioItem audioItem, final DialogResult dialogResult) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, dialogResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio492312.this.showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * The track-info callbacks call this instead of showTrackInfo: the finished lookup and its
     * track are dropped, so neither is cancelled or saved afterwards.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingTrack = null;
    }

    /**
     * Fills the views of a built track-info dialog from the trackInfo fields, as showing it does.
     */
    void updateTrackInfoViews() {
        // onPrepareDialog redraws the views only while showingTrackInfo is set.
        if (this.trackInfoDialog != null) {
            onPrepareDialog(2, this.trackInfoDialog);
        }
    }

    /**
     * New track info always opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent color and SHUFFLE uses the primary color;
     * the SHUFFLE case keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both the screen's playlist and the service's, shuffling each when the mode
     * is SHUFFLE. The service's list is reshuffled only when its order differs from the screen's,
     * so when both are one object, as after onServiceConnected adopts it, the list is shuffled
     * once. The mode is stored under PLAYLIST_MODE, and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which getShuffleMode reads back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent color; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through its setter while the screen's playlist gets the field
     * directly; the mode is stored under REPEAT_MODE for getRepeatMode, and a non-empty message is
     * toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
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

    /**
     * Draws both indicators from the stored modes, which setShuffleMode and setRepeatMode keep
     * current.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True for a non-null url other than lastBadHtml; onPrepareDialog fetches stream metadata only
     * for such a url and otherwise shows the info at once.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The stored file name is used as a path; the result is false without a bound cache service or
     * with a null or empty name.
     */
    private boolean isCachedFileFound(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * Needs mounted external storage. Live streams are refused. A ringtone also needs
     * telephony, while notification and alarm sounds work on devices without a phone.
     */
    private void setRingtone(int index, int type) {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type, and answers with a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the pending type and track, explains the need in a dialog, and on OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks
     * up.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                        Audio492312.this.permissionRequestCode = -1;
                        Audio492312.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.fenrito.dev.masterkicauburungjalak"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio492312.this.permissionRequestCode = -1;
                        Audio492312.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio492312.this.permissionRequestCode = -1;
                Audio492312.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is created lazily and reused, so each message updates the same toast rather than
     * creating a new one.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Adopts the loaded playlist into the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service holds a playlist
        // that is neither identical to the screen's nor matching the new one, it is left alone. A
        // matching one passes its current track on: its own index when that still points at the
        // service's current item, else that item's position in the new list, found by item and
        // then by uri. Example: index 3 no longer holds the current track, which is found by uri
        // at 5, so the new list selects 5.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.validateState();
                if (!currentPlaylist.isIdentical(this.playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // selection.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the player state whenever the service already had a
                // playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492312_activity_title);
    }

    /**
     * A swatch of -1 leaves the controls' background alone; otherwise the music_controls bar takes
     * the toolbar color. The body text color then sets the control colors, -1 meaning the theme's
     * own.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
        LinearLayout layout;
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(bodyTextColor);
    }

    /**
     * Saves the lookup, the info dialog state with its current scroll offset, the refresh state
     * and the title, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollingView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollingView != null) {
                this.trackInfoScrollY = scrollingView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A font color of -1 is replaced by the toolbar theme's primary text color when that theme
     * attribute resolves; otherwise primaryColor keeps its value. accentColor starts equal to
     * primaryColor and becomes the theme's secondary text color when the theme resolves. The
     * primary color goes to the play, pause, previous and next buttons, the title and both times,
     * and the accent color to the shuffle and repeat indicators.
     */
    private void applyToolbarTheme(int defaultFontColor) {
        if (defaultFontColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                defaultFontColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
                this.primaryColor = defaultFontColor;
            }
        } else {
            this.primaryColor = defaultFontColor;
        }
        this.accentColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), this.primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Selects the index in the playlist, gets the item through the adapter and, when both item and
     * service exist, hands the playlist to the service and starts its play action with
     * TRACK_INDEX. Clearing trackTitleView makes updatePlaybackUi look the title view up again
     * and, once prepared, write the service's now-playing text. A null item or a missing service
     * starts nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When not yet bound, the UI refresh happens in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                // Binds with the same play intent; serviceBinding lets onStop unbind even if the
                // connection has not arrived.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a running lookup, then drops the pending track and the service reference before
        // the superclass finishes.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so later comparisons with no_track
        // see the newest title.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * The group id names the action and the item id carries the row position, which
     * onContextItemSelected reads back: 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19
     * act on the cache and the player. Nothing is added for an invalid position.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries of a remote track are offered only where their handlers would
            // act, as its cache state and the player show.
            if (audioItem != null && audioItem.isRemote() && this.cacheService != null) {
                // loading covers QUEUED and DOWNLOADING; current means this playlist is the
                // service's and the row is its current index while the service is playing or
                // paused.
                CacheItem entry = this.cacheService.getItem(audioItem.uri);
                boolean cached = this.cacheService.isCached(audioItem.uri);
                boolean loading = entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING;
                boolean current = this.audioService != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)
                        && (this.audioService.isPlaying() || this.audioService.isPaused());
                // Download is offered only when the policy allows it and the track is cacheable,
                // not live, not cached and not already loading; retry is added when the last
                // attempt ended in ERROR or CANCELLED.
                if (CachePolicy.canDownload() && audioItem.isCacheable() && !audioItem.source.isLiveStream() && !cached && !loading) {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download);
                    if (entry.state == CacheItem.CacheState.ERROR || entry.state == CacheItem.CacheState.CANCELLED) {
                        contextMenu.add(12, position, 0, R.string.audio_context_menu_retry);
                    }
                }
                if (loading) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Exactly one of play-cached and stream is added, and both lead to playTrack.
                contextMenu.add(cached ? 14 : 15, position, 0, cached ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_stream);
                if (current && this.audioService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Rewind appears for the current track, or for any track with saved progress, as
                // long as the audio service is held.
                if (this.audioService != null && (current || entry.progress > 0)) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (cached && CachePolicy.canDownload()) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
                }
            }
        }
    }

    /**
     * Inflates the music controls into their stub, wires the buttons, restores saved state and
     * reads the AutoPlayTrack extra, then decides how the playlist arrives. While the manager is
     * loading or expanding, its broadcast supplies the playlist; an expandable playlist is loaded
     * from its saved file; otherwise it is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492312_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);
            // A stub that yields no view is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTextId == -1) {
            defaultTextId = DefaultTextProvider.getDefaultTextId(this);
        }
        // One day in milliseconds; 0 when a shown track-info dialog or a pending lookup is being
        // restored.
        long maxAge = 86400000L;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.showingTrackInfo || this.pendingTrack != null) {
                maxAge = 0L;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        if (Audio492312_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start the flags are set here; after recreation the saved values stay.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492312_track_types, R.array.Audio492312_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio492312_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492312_track_types, R.array.Audio492312_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously, with the stored modes and the
                // class name as its id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio492312/playlist_926435_341420_492312";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio492312_track_files, R.array.Audio492312_track_titles, R.array.Audio492312_track_descriptions, R.array.Audio492312_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // window is the value of Context.WINDOW_SERVICE.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 lets applyToolbarTheme take the colors from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * The stored name defaults to OFF; the fallbacks to the playlist, then the service, then OFF
     * run only when preferences are unavailable. A stored string that names no RepeatMode makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The same chain as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistMode;
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            playlistMode = null;
        }
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * The share item is forced into the toolbar with its icon unless shareMenuEnabled is off. The
     * refresh item is kept only while needRefresh holds, and a spinner requested earlier is
     * applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Named preference file holding the repeat and shuffle modes; getPreferences, used for the
     * list position, is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.fenrito.dev.masterkicauburungjalak.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks the submenu items that match the stored modes: any mode other than SEQUENTIAL checks
     * shuffle_mode_on, and any repeat mode other than ONE_TRACK and ALL_TRACKS checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeMenuItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeMenuItem = submenu.findItem(menuItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries count as handled only when a playlist exists. The shuffle entries change the
     * mode but report unhandled, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion, so refreshPlaylistView can scroll
                // the rebuilt list back to it.
                savePlaylistState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.share:
                Intent sendIntent;
                String text = "";
                // Before the service is prepared, the text comes from the playlist's current item;
                // afterwards from the service's now-playing text, unless it is empty or no_track,
                // plus the uri of a remote current track. Example: a remote track with text T
                // shares listening_to of T, a space and its uri.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        String addressText = currentTrack.uri;
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + addressText;
                    }
                }
                // An empty text falls back to the default text from DefaultTextProvider.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{DefaultTextProvider.getText(this, defaultTextId)});
                }
                sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; it is never removed, so showDialog reuses it, and its OK and cancel
     * both end showingTrackInfo. Dialog 3 is the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                this.trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                return this.trackInfoDialog;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and drops the pending track, so
                // no track info is shown for it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headerView;
        View dividerView;
        // Each optional section is shown with its heading and divider only when its text is
        // non-empty, and is otherwise GONE.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText;
                    // A missing or empty title shows track_has_no_title instead.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText = getString(R.string.track_has_no_title);
                    } else {
                        titleText = this.trackInfoTitle;
                    }
                    titleView.setText(titleText);
                }
                headerView = this.trackInfoView.findViewById(R.id.artist_heading);
                dividerView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                headerView = this.trackInfoView.findViewById(R.id.album_heading);
                dividerView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                headerView = this.trackInfoView.findViewById(R.id.year_heading);
                dividerView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                headerView = this.trackInfoView.findViewById(R.id.description_heading);
                dividerView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a post, after the text has been laid out,
                        // so a restored dialog returns to the same place; this happens only when a
                        // description exists.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio492312.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup for the pending track. A live stream with a new url gets a
            // metadata fetch, while one matching lastBadHtml shows its info at once with an empty
            // result. An asset is read through a file descriptor, and any other track is looked up
            // by uri; the callbacks receive the activity and the track.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.source.isLiveStream()) {
                    if (isNewUrl(track.uri)) {
                        this.pendingTrack = track;
                        MetadataFetchTask.DialogCallback streamListener = new Audio492312_MetadataFetchDialogCallback(this, track);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(streamListener);
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, DialogResult.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackInfoCallback fileListener = new Audio492312_TrackInfoLoadedCallback(this, track);
                if (track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    this.infoTask = assetTask;
                    try {
                        String filepath = track.uri;
                        String folderName = this.playlist.folder;
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder leaves the uri as it is.
                        String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + filepath : filepath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        // An asset that cannot be opened still gets an info dialog, posted after
                        // the lookup state is cleared.
                        ioe.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio492312_ShowTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(fileListener);
                this.infoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            // With no pending track, the progress dialog is removed and the failure reported in a
            // later post rather than during preparation.
            if (this.handler != null) {
                this.handler.post(new Audio492312_UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Seeds the manager's loaded playlist with one built from path, modes and id only, and passes
     * the resource array ids in the intent, asking the manager to expand and then save. The
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until onStop
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492312_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492312/playlist_926435_341420_492312";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio492312_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492312_track_files);
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492312_track_titles);
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492312_track_descriptions);
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492312_track_types);
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", "Audio492312_playlist.json");
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved listIndex. With playlist and service present, a requested track plays only when the
     * service is stopped or paused on another playlist. Example: service paused on this playlist
     * with AutoPlayTrack 2, so nothing starts but the request is cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492312));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!pendingAutoPlay) {
                    return;
                } else {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the player state
     * and current index, in the activity's own preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved each time the screen is paused, so refreshPlaylistView can
     * restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync, unbinds both services, unregisters the three receivers and drops the held title and
     * seek bar views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio492312_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Reads the player type, binds the audio service with its START action and the cache service,
     * registers the three receivers, and redraws the controls from whatever service reference is
     * currently held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.broadcast.STATE_CHANGED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.POSITION_CHANGED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.TRACK_CHANGED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * retainingInstance stays true from a retained configuration change until the next onPause
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the return from the write-settings screen: with the permission now
     * granted and a request pending, the storage step follows; without it the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by checkStoragePermissionThenSet, and a
     * grant sets the stored track's sound; the pending state is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the prompt was dismissed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist the manager's stored status decides: EXPANDED expands
     * again, SAVED loads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio492312_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then puts it and the current time at zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Acts only once the time view is known, and leaves the time visible whichever blink phase was
     * showing.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist to save is handed over through the manager's static field before the SAVE
     * action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.action.SAVE", null, this, Audio492312_PlaylistManager.class);
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", "Audio492312_playlist.json");
        Audio492312_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the refresh item exists its action view becomes a progress bar; otherwise
     * refreshSpinning records the request for onCreateOptionsMenu, and this flag is what
     * onSaveInstanceState keeps.
     */
    private void showRefreshSpinner() {
        boolean spinnerPending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            spinnerPending = false;
        } else {
            spinnerPending = true;
        }
        this.refreshSpinning = spinnerPending;
    }

    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshSpinning = false;
    }

    /**
     * True only when the service is held, a playlist exists and it matches the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * phone is Context.TELEPHONY_SERVICE and phone type 0 is PHONE_TYPE_NONE; a missing manager
     * counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Looks the seek bar up on each call. When the service is not playing this playlist,
     * everything is reset to the no_track state. Otherwise the bar is enabled and, once prepared,
     * takes the duration as max, the title when none is set or it reads no_track, the position and
     * the total time, with progressUpdater scheduled while playing. A fresh seek listener is
     * installed each call.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seekPosition = this.audioService.getCurrentPosition();
                String trackTime;
                if (seekPosition != -1) {
                    this.seekBar.setProgress(seekPosition);
                    trackTime = TimeFormatter.format(seekPosition);
                } else {
                    this.seekBar.setProgress(0);
                    trackTime = "0:00";
                }
                setCurrentTime(trackTime);
                int duration = this.audioService.getDuration();
                // A duration of -1 shows 0:00.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count: they seek the service when this playlist is playing
                    // and update the time label either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Play hands the playlist to the service and starts its current index, or 0 without a
     * playlist. Previous and next go to the service when it plays this playlist and otherwise only
     * move the selection in the list. Shuffle toggles, and repeat cycles through OFF, ONE_TRACK
     * and ALL_TRACKS back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            RecyclerView.Adapter rvAdapter;
            Intent actionIntent;
            int id = v.getId();
            switch (id) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        actionIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        actionIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        actionIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
                        startService(actionIntent);
                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in populateContextMenu; -1 goes to the
        // superclass.
        int trackIndex = item.getItemId();
        AudioItem audioItem;
        if (trackIndex != -1) {
            Intent cacheIntent;
            switch (item.getGroupId()) {
                // Groups 1 to 3 ask for write-settings permission first when it is missing, and
                // otherwise go straight to the storage check; their numbers match the types in
                // checkStoragePermissionThenSet.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    return true;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = getNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, new Object[]{DefaultTextProvider.getText(this, defaultTextId)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // onPrepareDialog reads the pending track when dialog 3 is shown and
                            // starts its lookup.
                            this.pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // Builds a PendingIntent that plays this track on the audio service,
                            // carrying the playlist id, the manager's action prefix, the title and
                            // a PendingIntent that reloads the playlist file, and hands it to the
                            // download so playback starts afterwards. Fresh request codes keep
                            // these PendingIntents apart from others for the same component.
                            int playRequestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_MANAGER_PREFIX", Audio492312_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio492312_PlaylistManager.createLoadIntent(this, "Audio492312_playlist.json");
                            playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // A retry downloads without autoplay.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                cacheIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (this.playlist != null && cacheService != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds.
                    if (audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;
                case 17:
                    if (audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;
                case 18:
                    // Rewind seeks the player to 0 when the row is current in the service's
                    // playlist and clears the stored progress in the cache; the list is redrawn
                    // when something changed.
                    if (audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                            if (rvAdapter != null) {
                                rvAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                cacheIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The pause button shows only while playing and the service holds this playlist; the play
     * button shows in every other case, so exactly one of them is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }
}
