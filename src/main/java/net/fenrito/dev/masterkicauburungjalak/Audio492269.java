/*
 * Shows one playlist of tracks in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps each track's download and play state. onStart binds both
 * services and registers three local-broadcast receivers; onStop saves an expandable playlist,
 * cancels the cache sync and undoes every binding and registration. The playlist is either built
 * at once from resource arrays or loaded and expanded in the background by
 * Audio492269_PlaylistManager, whose broadcasts install the result in the `playlist` field, the
 * adapter and the service. Player broadcasts keep the seek bar, time labels, title and play/pause
 * buttons current, while shuffle and repeat modes persist in shared preferences. Row context menus
 * set ringtones, share, manage the cache and open a track info dialog (id 3 while fetching, id 2
 * once filled).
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
import android.content.res.AssetFileDescriptor;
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

/**
 * Serves as the click listener for the transport and mode buttons and as both row listeners of the
 * adapter, which is why refreshAdapter passes `this` three times when it creates the
 * AudioListAdapter.
 */
public class Audio492269 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemLongClickListener {

    /**
     * The list the UI shows; it is replaced whenever the playlist manager delivers a loaded or
     * expanded list, and onServiceConnected may swap in the service's own instance so activity and
     * service then share one object and one current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //region UI rehydration
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle; onStop and playTrackAt set it back to null so the next
     * call finds the view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    //endregion

    //region Settings
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * All start true; each gates both its context-menu entry in populateContextMenu and the
     * matching handler in onContextItemSelected, and shareMenuEnabled decides whether the toolbar
     * share item is kept.
     */
    private boolean ringtoneEnabled = true, notificationSoundEnabled = true, alarmSoundEnabled = true, shareEnabled = true, shareMenuEnabled = true;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it chooses the asynchronous load path in onCreate, the save in onStop and the
     * reload in onRestart, and survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are available;
     * onServiceConnected and refreshAdapter clear it after acting, and onCreate starts it false.
     */
    private boolean autoPlayPending;
    //endregion

    //region Track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog (id 3) is fetching; it is parcelled into the saved
     * state, so a recreated activity shows the progress dialog again and onPrepareDialog restarts
     * the fetch for it.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch in flight; the progress dialog's cancel listener and onDestroy cancel it, and
     * postTrackInfo and the tag callback clear it once the result is in.
     */
    InfoLoaderTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose status page failed with an unreachable or
     * not-a-status-page code; it is written from the fetch callback, hence volatile, and
     * hasNewHtml uses it to skip a repeat fetch.
     */
    volatile String lastBadHtml;
    /**
     * Set true when a configuration-change instance is retained and false again in onPause.
     */
    private boolean retainingInstance;

    private View trackInfoView;
    //endregion

    //region Toolbar theming
    private int toolbarColor;
    /**
     * applyToolbarColors, called at the end of onCreate and on every toolbar swatch, overwrites
     * this start value before the mode icons are normally tinted with it.
     */
    private int toolbarIconColor = -536870913;
    //endregion

    //region Analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492269_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Lower-cases the type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    //endregion

    //region Properties
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array rather than being fixed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so one checker is shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }
    //endregion

    //region Options menu handling
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its icon when enabled and removed
        // otherwise; the refresh item is kept only for expandable playlists.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // showRefreshAction records refreshInProgress when the menu did not exist yet, so an
        // expansion started before the menu was built gets its spinner here once the item is
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes, for example a stored REPEAT_MODE
        // of ALL_TRACKS checks repeat_mode_all, while OFF falls through the switch and keeps
        // repeat_mode_off.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selected = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selected != null)
                    selected.setChecked(true);
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                MenuItem selected;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                selected = subMenu.findItem(selectedId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // refreshNeeded here means the item was handled; when it stays false the item goes to
        // super, which is why the shuffle cases, which leave it false, still return whatever super
        // returns.
        boolean refreshNeeded = false;

        switch (item.getItemId()) {
            // There is no jump to the playing row; this entry always shows the no_current_track
            // toast.
            case R.id.goto_current_track:
                refreshNeeded = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // Commands reach the service as start intents carrying the service's own action
                // strings, so the service class handles them the same way as its other starts.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                refreshNeeded = true;
                break;
            case R.id.share:
                // Text is built as the now-playing title wrapped in listening_to, then the remote
                // URI after a space; for example title T and remote URI U give listening_to(T)
                // followed by " U", and a title equal to no_track is left out.
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                // Last fallback uses the default text chosen in onCreate, so the share intent
                // never carries an empty string.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId));
                refreshNeeded = true;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                // Stores the scroll position first, then asks the playlist manager to expand again
                // from the resources; the spinner stays until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING broadcast arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                refreshNeeded = true;
                break;
            case R.id.shuffle_mode_off:
                // No toast message is passed, so menu-driven mode changes are silent while the
                // toolbar indicator buttons toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Without a playlist the repeat mode is neither set nor stored, and the item is
                // then handed to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    refreshNeeded = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    refreshNeeded = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    refreshNeeded = true;
                }
                break;

            default:
                break;
        }
        if (!refreshNeeded) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }
    //endregion

    //region Refresh action and services
    private boolean refreshInProgress;
    /**
     * True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks, while serviceBinding is set when bindService
     * is issued and cleared only in onStop; together they stop onStart and playTrackAt from
     * binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, with -1 meaning none; whichever
     * of onServiceConnected or refreshAdapter runs with both playlist and service present consumes
     * it once.
     */
    private int autoPlayTrackIndex = -1;
    private ConnectionHelper connectionHelper;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means the default share text has not been resolved yet; onCreate resolves it once.
     */
    int defaultTextId = -1;

    /**
     * Adopts the service, refreshes the playback UI and restarts the blinking time if this
     * playlist is paused, then reconciles lists: a matching non-empty service list replaces the
     * activity's own so both share one object, while a service with no list or an empty one
     * receives the activity's list. Pending autoplay runs last, so it plays from the reconciled
     * list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }
            // Reconciliation needs both sides; without a playlist yet, PlaylistManagerReceiver
            // does the equivalent when the list arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-matching service list belongs to another playlist and is left alone,
                    // so another activity's playback is not disturbed.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit autoplay index wins over autoPlayPending; both are cleared so the
                // track starts only once per launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the audioService reference stays until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Chooses the shared cache file, merges this activity's own cache file into it, and only then
     * starts CacheSyncTask, so the sync reads the chosen file after the merge.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio492269_cache.dat");
            // The tracks' cache states are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio492269.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // connectionHelper is dropped along with the binding.
            connectionHelper = null;
        }
    };

    /**
     * Builds the share text for one track, for example title T with album A, no artist and year Y
     * gives "T (A, Y)", a title alone gives "T", a remote track adds a space and its URI, and a
     * track without a title falls back to its URI; the result is always wrapped in listening_to,
     * even when the name is empty.
     */
    private String describeItem(AudioItem item) {
        String name = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumTitle = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    name = title + " (";

                    if (hasAlbum) {
                        name += albumTitle;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                } else
                    name = title;

                if (item.isRemote()) {
                    if (name.length() > 0)
                        name += " ";
                    name += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    name = item.uri;
                }
            }
        }
        name = getString(R.string.listening_to, name);

        return name;
    }

    /**
     * Most UI updates and broadcast handling go through this check, so nothing reacts while the
     * bound service plays some other playlist.
     */
    private boolean isPlayingThisPlaylist() { return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()); }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service's list is not identical to the field, which callers have already set to
        // the loaded list, the loaded list's current index is aligned to the service's track:
        // first the service list's own index if it points at the item the service reports as
        // current, otherwise the item's position in the loaded list, then its URI. For example, a
        // current item found at position 2 sets the loaded index to 2, while -1 leaves the loaded
        // index as it was.
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validateState();
                if (!serviceList.isIdentical(playlist)) {
                    // Returning here skips the setPlaylist below, so a service busy with a
                    // different list keeps it.
                    if (!serviceList.matches(loadedPlaylist))
                        return;
                    int loadedIndex = serviceList.getCurrentIndex();
                    if (loadedIndex == -1 || !AudioItem.areSame(serviceList.getItem(loadedIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            loadedIndex = loadedPlaylist.indexOf(item);
                            if (loadedIndex == -1)
                                loadedIndex = loadedPlaylist.indexOfUri(item.uri);
                        } else
                            loadedIndex = -1;
                    }

                    if (loadedPlaylist.isValidIndex(loadedIndex))
                        loadedPlaylist.setCurrentIndex(loadedIndex);
                }
                // The loaded list takes over the service's player state whenever the service had a
                // list, identical or not.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // This runs even when the service had no playlist, so a bound service always ends up
            // holding the loaded list with its start index reset.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Counts a file as present only while the cache service is bound and the name is non-empty,
     * then checks the disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }
    //endregion

    //region Audio player functionality

    private Toast statusToast;

    /**
     * Before Android M there is no write-settings permission to grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which row a permission
     * flow was started for, across dialogs, the settings screen and the permission callback; -1
     * means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * With storage permission already granted the sound is set at once and the pending values are
     * cleared; otherwise the system request is made, after a rationale dialog when Android asks
     * for one, and onRequestPermissionsResult finishes the job under the same request code.
     */
    private void requestSaveToStorage(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, because the listener
                                // runs later, when only the stored value is at hand.
                                ActivityCompat.requestPermissions(Audio492269.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio492269.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types here and again in
            // onRequestPermissionsResult, so the two switches must stay in step; any other code
            // does nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Callers pass only the three RingtoneManager types, so the exception marks a type outside
     * that set.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without calls.
     */
    private boolean hasTelephony() {
        TelephonyManager tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tmanager == null || tmanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for the ringtone type only, each failure ending in its own toast; on success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * When the menu item is missing, refreshInProgress becomes true so onCreateOptionsMenu can add
     * the spinner later; when the spinner was shown it becomes false.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        refreshInProgress = refreshMenuItem == null;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshInProgress = false;
    }

    /**
     * Hands the playlist manager a skeleton playlist, built with the fixed path, the stored modes
     * and this class name as id, through its static setCurrentPlaylist before the service starts,
     * then asks it to expand from the four resource arrays and save to the JSON file; the reply
     * comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492269_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio492269/playlist_926435_341420_492269";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio492269_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492269_track_files);
        expandIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492269_track_titles);
        expandIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492269_track_descriptions);
        expandIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492269_track_types);
        expandIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", "Audio492269_playlist.json");
        expandIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The playlist is handed over through the same static slot as in expandPlaylist, so it must be
     * set before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.action.SAVE", null, this, Audio492269_PlaylistManager.class);
        saveIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", "Audio492269_playlist.json");
        Audio492269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * onCreate passes 86400000 ms, one day, or 0 while track-info state is being restored, and
     * onRestart passes one day; a load the manager cannot satisfy comes back as
     * PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent savedPlaylistIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.action.LOAD", null, this, Audio492269_PlaylistManager.class);
        savedPlaylistIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", "Audio492269_playlist.json");
        savedPlaylistIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(savedPlaylistIntent);
    }

    /**
     * Installs playlists delivered by the playlist manager and reacts to its errors; registered in
     * onStart, so a reply sent while the activity is stopped is not received.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;

            if ("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // list; it is false with no service, true when the service has no list, true when
                // its list matches the old one, and false otherwise.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // Modes come from preferences and override whatever the loaded file held, so the
                // user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio492269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes after the field is replaced because syncServicePlaylist
                    // compares the service's list against the field.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list, now carrying the current modes and index, is written
                    // straight back to the file.
                    savePlaylist();
                    // Forces the new list into a service that was following the old one, even when
                    // syncServicePlaylist returned early because the service list did not match
                    // the loaded one.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if ("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install path as PLAYLIST_LOADED but without a save, since expandPlaylist
                // already asked the manager to save after expanding; the spinner is hidden whether
                // or not a list came back.
                boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio492269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name, since Enum.valueOf throws
                // IllegalArgumentException for any other text.
                statusString = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls; every action is ignored while the service
     * is playing another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("net.fenrito.dev.masterkicauburungjalak.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlayerState, or valueOf throws.
                String stateString = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.STATE");
                intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button at once and resets the position to 0:00
                    // before the track starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again because onStop nulls it; the title is
                    // blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused starts the blinking time instead of changing the title.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;
                    // refreshPlaybackUi restarts the one-second position loop, which stops by
                    // itself when playback stops.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track indicators follow
                // the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is held, for example after onStop
                // nulled it and before the next refresh.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.NOW_PLAYING_TEXT");
                // A non-empty title is blanked when the player is stopped and the label shows
                // something other than no_track; an empty or missing title becomes no_track.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.ERROR".equals(action)) {
                // Player errors replace the track title; a broadcast without a message changes
                // nothing.
                String errorMsg = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads this activity's fields from the
         * worker thread.
         */
        Audio492269 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.audioCacheService != null) {
                // Both policies are read once per run, so a change mid-run takes effect on the
                // next sync.
                boolean storageReady = CachePolicy.isExternalCacheEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the service bound, each track's cache entry is also matched to the
                    // player; the current item is AudioItem.empty() when another playlist plays,
                    // and isCurrent only counts together with playingThisPlaylist.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checking isCancelled each step lets onStop end a long sync between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag whose file is gone is cleared. A DOWNLOADED
                                // state without the flag gets the flag if the file exists, and is
                                // reset to READY otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Only queued tracks are started, and only if automatic download
                                // is allowed and the track is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is set from the player even when it had no
                            // cache entry: STREAMING or PLAYING while playing, PAUSED while
                            // paused; any other player state is skipped by the continue.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run, and the continue
                    // statements skip changed for tracks already consistent.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.READY);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed for the untyped AsyncTask; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Rows are redrawn only for a finished run that changed something, and never after
         * cancellation.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region Audio UI handling
    private final Handler handler = new Handler();
    // Blinks the current time while playback is paused
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time label; timeBlinkVisible starts false, so the first tick
            // hides it, the second shows it, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;

    /**
     * statusText is kept even when the view is missing, because it is saved in the instance state
     * and compared against no_track by the broadcast handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Always leaves the time label visible, so a blink stopped mid-cycle does not leave it hidden.
     */
    private void stopTimeBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both time setters find their view lazily and do nothing while the view is not in the layout.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private ImageButton playButton, pauseButton;

    /**
     * Exactly one of play and pause is shown; a playing state is treated as stopped when the
     * service is not on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private SeekBar seekBar;

    /**
     * Polls the service once a second while it plays; a position of -1 sets the bar to -1 and the
     * label to 0:00, and the loop ends on the first poll where the service is not playing.
     */
    private Runnable seekProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebinds the seek bar on each call because onStop drops it; with this playlist on the service
     * the controls show the live track, otherwise they are reset to no_track with both times at
     * 0:00.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Sets the title only when none is shown or it says no_track, so a title
                    // pushed by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String positionString = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionString);
                    // The duration reuses the same variable; -1 means unknown and shows 0:00.
                    position = audioService.getDuration();
                    positionString = "0:00";
                    if (position != -1) {
                        positionString = TimeFormatter.format(position);
                    }
                    setTotalTimeText(positionString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; the fromUser check keeps the program's
                // own setProgress calls from seeking.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    //endregion

    //region Theme-based color resolution
    private int accentColor = -536870913;

    /**
     * A titleFontColor of -1 means take the primary text colour of the toolbar theme, otherwise
     * the given colour; the icon colour is the theme's secondary text colour derived from it, and
     * both remain as they were when the theme attribute does not resolve.
     */
    private void applyToolbarColors(int titleFontColor) {
        if (titleFontColor == -1) {
            final int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                final Context themedContext = ThemeUtils.obtainTheme(this, toolbar_theme);
                accentColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        } else {
            accentColor = titleFontColor;
        }

        toolbarIconColor = accentColor;
        final int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            final Context themedContext = ThemeUtils.obtainTheme(this, toolbar_theme);
            toolbarIconColor = ThemeUtils.getSecondaryTextColor(themedContext, accentColor);
        }

        ImageView icon;

        icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // The mode indicators get the icon colour here; updateShuffleIcon and updateRepeatIcon
        // later tint an active mode with the accent colour instead.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by `which`, while a back-button
     * dismissal reaches the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * SHUFFLE reorders the activity's list; the service's list is shuffled only when its order
     * differs from the activity's list or there is no activity list. The mode is committed
     * synchronously under PLAYLIST_MODE so getShuffleMode reads it back at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent colour; the other modes
     * restore the shuffle drawable with the plain icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first so its playback follows at once; the mode is committed under
     * REPEAT_MODE, which getRepeatMode and the option menu read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK is the only mode with its own drawable; the active modes are tinted with the
     * accent colour, OFF with the icon colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Icons follow the stored preferences rather than any playlist object.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stores the first fully visible row, with -1 stored as 0, plus the player state name and
     * current index in this activity's private preferences; nothing is stored until the layout
     * manager exists.
     */
    private void savePlaybackState() {
        int trackIndex = 0;

        if (layoutManager != null) {
            trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == -1)
                trackIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once and afterwards only gets the new playlist; the list then scrolls
     * back to the saved row.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if ((recyclerView.getAdapter()) == null) {
            recyclerView
                    .setAdapter(new AudioListAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio492269));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences sharedPrefs =
                getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay happens only when the service is stopped, or paused on a different
                // playlist; for example, a service playing another list is neither, so nothing
                // starts, but the index is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With nothing pending this returns before the final reset, which then has nothing
                // to clear.
                if (!autoPlayPending)
                    return;
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The modes live in one named preferences file, not in this activity's getPreferences file
     * where savePlaybackState writes.
     */
    private static final String PREFS_NAME = "net.fenrito.dev.masterkicauburungjalak.AudioActivity";

    private SharedPreferences getModePreferences() { return getSharedPreferences(PREFS_NAME, MODE_PRIVATE); }

    /**
     * The stored value defaults to SEQUENTIAL, so the fallbacks run only when no preferences
     * object is returned; a stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode val = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            val = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (val == null) {
            if (playlist != null)
                val = playlist.shuffleMode;
            else if (audioService != null)
                val = audioService.getShuffleMode();
            else
                val = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return val;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode val = null;
        SharedPreferences preferences = getModePreferences();
        if (preferences != null)
            val = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (val == null) {
            if (playlist != null)
                val = playlist.repeatMode;
            else if (audioService != null) {
                val = audioService.getRepeatMode();
            }
            else
                val = Playlist.RepeatMode.OFF;
        }
        return val;
    }

    /**
     * The row is read through the adapter, so nothing plays before refreshAdapter created one;
     * with an item and a service the list is handed over and a play intent carries the index, and
     * when not yet bound the same intent is used to bind so the UI refresh happens in
     * onServiceConnected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio492269.this, audioService.getClass());
            audioIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", trackIndex);

            startService(audioIntent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio492269.this, audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist, with player
                    // type 0.
                    playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio492269.this, audioService.getClass()));
            } else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio492269.this, audioService.getClass()));
            } else if (viewId == R.id.prev) {
                // When the service is on this playlist it steps the track; otherwise only the
                // playlist's own cursor moves and the rows are redrawn, without any playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio492269.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio492269.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each step.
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
                }
            }
        }
    }
    //endregion

    //region Event handling
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, while the sound and share
                // entries appear for any valid row.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, while notification and alarm sounds do not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache entries of a remote track are offered only where their handlers would
            // act, as its cache state and the player show.
            if (item != null && item.isRemote() && audioCacheService != null) {
                CacheItem entry = audioCacheService.getItem(item.uri);
                boolean cached = audioCacheService.isCached(item.uri);
                // A download is loading while QUEUED or DOWNLOADING; Download appears only for
                // cacheable, non-live tracks that are neither cached nor loading and that the
                // policy allows, with Retry added after an ERROR or CANCELLED state.
                boolean loading = entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING;
                boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)
                        && (audioService.isPlaying() || audioService.isPaused());
                if (CachePolicy.canDownload() && item.isCacheable() && !item.source.isLiveStream() && !cached && !loading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download);
                    if (entry.state == CacheItem.CacheState.ERROR || entry.state == CacheItem.CacheState.CANCELLED)
                        menu.add(12, position, 0, R.string.audio_context_menu_retry);
                }
                if (loading)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                // Both 14 and 15 end in playTrackAt; only the label differs between a cached copy
                // and streaming.
                menu.add(cached ? 14 : 15, position, 0, cached ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_stream);
                if (current && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                if (current)
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                // Rewind is offered for the current track or for any track with stored progress
                // above 0.
                if (audioService != null && (current || entry.progress > 0))
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                if (cached && CachePolicy.canDownload())
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no row, so it goes to super.
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // The three sound types first need write-settings access, through the system settings
            // screen whose result arrives as request code 50, and then storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSaveToStorage(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        requestSaveToStorage(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        requestSaveToStorage(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            // Shares the same text that describeItem builds for the toolbar share.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String text = describeItem(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the track and shows the progress dialog; onPrepareDialog starts the
            // fetch for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.source.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code, since Android treats
                        // PendingIntents with equal intents and request codes as one and extras
                        // alone do not tell them apart.
                        int requestCode = RequestCodeGenerator.next();

                        Playlist currentList = playlist;
                        String trackTitle = track.title;

                        Intent serviceIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
                        if (currentList != null)
                            serviceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_ID", currentList.id);
                        serviceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_MANAGER_PREFIX", Audio492269_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            serviceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TITLE", trackTitle);
                        Intent loadPlaylistIntent = Audio492269_PlaylistManager.createLoadIntent(this, "Audio492269_playlist.json");
                        // The nested intent lets the playing side reload this playlist from its
                        // JSON file when it needs the list.
                        serviceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service starts the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Retry downloads again without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(track.uri);
                        else {
                            Intent cacheIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the service's list;
            // auto-resume is switched off first.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track the player seeks to 0 and the stored progress is cleared; for
            // another track only the stored progress is cleared, which needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    //endregion

    //region Track info dialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filled only while the info dialog is meant to show and its view has been
                // inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, status and description each hide heading, divider and
                    // text together when their field is null or empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the text
                                // height is known.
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get their status page fetched unless it is the URL that failed
                    // last time, in which case the dialog opens straight away with only the stored
                    // text.
                    if (item.source.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            // Errors only mark the URL; the dialog swap waits for onResult.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.DialogCallback() {
                                @Override
                                public void onMessage(String url, int code) {
                                    // These codes mean this stream's status page will fail again,
                                    // so hasNewHtml skips the fetch next time.
                                    if (code == MetadataFetchTask.ERROR_UNREACHABLE || code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE)
                                        lastBadHtml = url;
                                }

                                @Override
                                public void onResult(DialogResult result) {
                                    postTrackInfo(item, result);
                                }
                            });
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            postTrackInfo(item, DialogResult.empty());
                        }
                        break;
                    }
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A file's tags fill the artist, album and year rows. This runs on
                            // the UI thread, so the dialogs are swapped here at once.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            showTrackInfo(item, DialogResult.empty());
                            // The tags are set after showTrackInfo, because showTrackInfo blanks
                            // artist, album and year; in the other order the tags would be lost.
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Asset files are opened as file descriptors under the playlist folder, as
                    // folder/name; if the asset cannot be opened, an empty result is posted so the
                    // progress dialog still closes.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName))
                                fileName = folderName + "/" + fileName;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        postTrackInfo(item, DialogResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live tracks are read by URI in the background.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                } else {
                    // A progress dialog with no pending item, for example one restored without
                    // state, is dismissed on the next pass of the handler, with a toast saying
                    // that no track info could be got.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio492269.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * False for a null URL or for the last URL that failed; for example, after a failure on URL X
     * a second request for X skips the fetch.
     */
    private boolean hasNewHtml(String url) {
        String lastHtml = lastBadHtml;
        return (url != null) && !url.equals(lastHtml);
    }

    // Replaces the progress dialog with the track info dialog on the UI thread
    private void postTrackInfo(final AudioItem item, final DialogResult result) {
        // Cleared at once so a cancel arriving before the posted swap finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void showTrackInfo(AudioItem item, DialogResult result) {
        // The result is compared by reference with DialogResult.empty(); any other result fills
        // the stream rows.
        if (result != null && (result != DialogResult.empty()))  {
            final String NEWLINE = System.getProperty("line.separator");

            // With a song title the dialog title is the track title, a blank line and the song
            // title; otherwise just the track title.
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + NEWLINE + NEWLINE + result.getSongTitle() : item.title;
            // Five lines in order: online or offline from a non-zero status, current and unique
            // listeners, peak, maximum, bitrate.
            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NEWLINE +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + NEWLINE +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + NEWLINE +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Description always comes from the playlist item, while artist, album and year are
        // blanked for the tag callback to refill.
        trackInfoDescription = item.description;
    }
    //endregion

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        // The keys written here must match those read in onCreate, including the spelling
        // LastBad7Html.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is captured only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner flag is saved under the name it is read back with in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // An expanded list is expanded again and a saved one is reloaded with the one-day age;
            // any other status leaves the list as it is.
            PlaylistStatus status = Audio492269_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    //region Activity life cycle
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio492269_activity_title);

        // The control stub is inflated before the buttons are looked up, since they live in its
        // layout.
        ViewStub baseStub = (ViewStub) findViewById(R.id.music_controls);
        if (baseStub != null) {
            baseStub.setLayoutResource(R.layout.music_controls);
            baseStub.setInflatedId(View.NO_ID);
            if (baseStub.inflate() == null)
                baseStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler is used without a null check here and in many handlers, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextId == -1)
            defaultTextId = DefaultTextProvider.getDefaultTextId(this);

        boolean hasTrackInfoState = false;

        // Restores dialog, title and refresh state; a parcelled pending item means a progress
        // dialog was open, which also makes the playlist load below pass an age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                hasTrackInfoState = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intentFromActivity = getIntent();
        if (intentFromActivity != null) {
            autoPlayTrackIndex = intentFromActivity.getIntExtra("AutoPlayTrack", -1);
            intentFromActivity.getBooleanExtra("fromNotification", false);
        }
        // Track 0 is never auto-played on a fresh create; only an explicit AutoPlayTrack index
        // plays.
        autoPlayPending = false;

        // When the playlist manager is neither loading nor expanding, an expandable playlist is loaded
        // asynchronously, and a PLAYLIST_NOT_LOADED reply triggers expansion. A non-expandable one
        // is built right here from the resource arrays.
        if (!Audio492269_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio492269_track_types,
                    R.array.Audio492269_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = !showingTrackInfo && !hasTrackInfoState ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and this class name as id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio492269/playlist_926435_341420_492269";
                expander = expander.fromResources(this,
                        R.array.Audio492269_track_files,
                        R.array.Audio492269_track_titles,
                        R.array.Audio492269_track_descriptions,
                        R.array.Audio492269_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // While the manager is busy the list arrives through its broadcast once the receiver
            // registers in onStart; the expandable flag is computed here only on a fresh start,
            // since a restored state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio492269_track_types,
                        R.array.Audio492269_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio492269_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is captured once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the theme's colours until a toolbar swatch supplies an accent.
        applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach it, and OK or cancel clear showingTrackInfo; dialog 3 is an indeterminate progress
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog so
                        // it is built afresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled and the service reference dropped; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so refreshAdapter can restore the scroll position.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 brings the service up; each receiver is registered
        // once, guarded by a field that onStop clears.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.broadcast.STATE_CHANGED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.POSITION_CHANGED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.TRACK_CHANGED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects, so the controls first show no_track and then update in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio492269_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even while a bind is still pending, then clears both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the lazy lookups find them fresh after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }
    //endregion

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlBox = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBox != null)
                controlBox.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(accentColor);
    }

    /**
     * One toast object is reused, so rapid mode toggles replace its text instead of queueing
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The pending values survive the trip to the system's write-settings screen, opened for this
     * package with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.fenrito.dev.masterkicauburungjalak"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // After the settings screen, a granted permission continues to the storage
                    // check with the remembered type and row; a refusal clears both.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestSaveToStorage(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the ones requestSaveToStorage uses; a grant sets the sound for the
     * remembered row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every code, including those handed to super.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
}
