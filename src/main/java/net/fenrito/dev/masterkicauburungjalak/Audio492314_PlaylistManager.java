package net.fenrito.dev.masterkicauburungjalak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlists in a
 * background thread.
 * <ul>
 * <li/>The static method {@link #getLoadedPlaylist()} returns the most recently loaded or
 * expanded Playlist object.</li>
 * <li/>The current PlaylistStatus is kept in SharedPreferences and can be read via
 * {@link #getStatus(ContextWrapper)} and the following static convenience methods:
 * <ul>
 * <li/>{@link #isLoading(ContextWrapper)}</li>
 * <li/>{@link #isExpanding(ContextWrapper)}</li>
 * <li/>{@link #isBusy(ContextWrapper)}</li>
 * </ul>
 * </li>
 * <li/>Playlist Loading, Expanding, and Saving operations can be interrupted using
 * a {@link #ACTION_CANCEL} intent.</li>
 * <li/>Results and errors are sent as local broadcast {@link android.content.Intent}s.</li>
 * </ul>
 */
public class Audio492314_PlaylistManager extends IntentService {

    // privates
    private volatile Playlist.PlaylistLoader store; // last loader object created
    /**
     * The store, expander, cancelled and status fields are written on the main thread
     * (onStartCommand, onDestroy) and read on the worker thread, so they must stay volatile.
     */
    private volatile Playlist.PlaylistExpander expander; // last expander object created
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * This field is static, so the playlist is shared by every instance and outlives onDestroy for
     * as long as the process lives.
     */
    private static Playlist loadedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // BROADCAST ACTIONS' NAMES

    /**
     * Broadcast action sent when loading, expanding or saving a {@link Playlist} fails or is
     * cancelled. It carries the current status and, where known, the filename and the
     * playlist id.
     */
    public static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD =
            getActionPrefix() + "action." + "LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action." + "EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action." + "SAVE";

    // CONSTRUCTOR
    public Audio492314_PlaylistManager() {
        // This name is given to the worker thread.
        super("Audio492314_PlaylistManager");
        // Starting at UNKNOWN keeps status non-null, because broadcastError calls status.name().
        status = PlaylistStatus.UNKNOWN;
    }

    // ACTION BUILDERS & HELPER METHODS


    /**
     * Convenience method to build an {@link android.content.Intent} that starts loading a
     * {@link Playlist} from the given file, without any age limit.
     *
     * @param context  the context used to create the {@link Intent}
     * @param filename the filename to load the Playlist from
     * @return the load {@link Intent} for this service
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // build the service intent
        Intent playerServiceIntent =
                new Intent(ACTION_LOAD,
                        null,
                        context,
                        Audio492314_PlaylistManager.class);

        // fill out its intent extras
        playerServiceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", filename);
        // A max age of zero turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent defaults to one day.
        playerServiceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);


        return playerServiceIntent;
    }

    public static String getActionPrefix() {
        // This is called from static field initializers, so it must not depend on instance state.
        // Broadcast actions use the same prefix, e.g. prefix + "broadcast.PLAYLIST_LOADED".
        return "net.fenrito.dev.masterkicauburungjalak" + "." + "Audio492314" + "."
                + "PlaylistManager" + ".";
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        long now;
        PlaylistStatus loadingError = null;

        //////////////////////////////////////////
        // 1. CREATE A FRESH PLAYLIST LOADER OBJECT
        // and drop the old one (if any)
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // The field is set before load so a CANCEL arriving during load or getPlaylist can flag this
            // loader.
            store = loader;

            //////////////////////////////////////////
            // 2. CHECK IF THE FILE SHOULD EVEN BE READ
            // a max age of zero or less turns off the staleness check
            try {
                // The time is taken before opening, so slow file access does not count toward the
                // file's age.
                now = System.currentTimeMillis();
                store.load(this, filename);

                // A cancel or failure during load returns null. A failure is ERROR_LOADING; a cancel
                // leaves the status at LOADING, which onHandleIntent turns into CANCELLED_LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    // nothing to load
                    if (store.hasFailed()) {
                        loadingError = PlaylistStatus.ERROR_LOADING;
                    }
                } else if ((maxAgeMillis <= 0L) || ((now - store.timestamp >= 0L) &&
                        (now - store.timestamp <= maxAgeMillis))) {

                    //////////////////////////////////////////
                    // 3. load PLAYLIST
                    result = store.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException ex) {
                loadingError = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                loadingError = PlaylistStatus.ERROR_LOADING;
            }
        }

        // The error status is written once, after the try, so a failure overrides nothing set
        // earlier in this call.
        if (loadingError != null) {
            setStatus(loadingError);
        }

        return result;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // the last status is kept in the service's SharedPreferences
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistStatus constant, for example after a rename.
            result  = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.STATUS", status.name());
        // FILENAME and PLAYLIST_ID are only present when known, so receivers must handle their
        // absence. STATUS is always set, from the current status field.
        if (filename != null) {
            broadcast.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist newPlaylist, String filename) {
        // Invalid input is rejected before the status becomes SAVING, so ERROR_SAVING is reported
        // without any write being attempted.
        if (newPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // the saver is kept as the current loader so that it can be cancelled
        store = new Playlist.PlaylistLoader(newPlaylist);
        if (store != null) {
            try {
                store.save(this, filename);

                // SAVED is stored before the broadcast, so receivers that read getStatus see it.
                setStatus(PlaylistStatus.SAVED);

                broadcastManager.sendBroadcast(new Intent().setAction("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_SAVED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", filename));
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // simply record the status - and save the new status to SharedPrefs -
        // we can determine from outside the Service whether PlaylistManager is "busy" or in a
        // particular state by simply getting the last saved status
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefs = sharedPreferences.edit();
            if (prefs != null) {
                prefs.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so another component calling getStatus right
                // after this sees the new value. The status field is set first because
                // broadcastError reads it.
                prefs.commit();
            }
        }

    }

    /**
     * Convenience accessor to the most recently loaded or expanded Playlist instance.
     *
     * @return the Playlist last loaded or expanded by the {@link Audio492314_PlaylistManager},
     * or {@code null} if there is none.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // EXPANDING also counts as loading here.
        return (currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING);
    }
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        // LOADING does not count as busy; only SAVING and EXPANDING do.
        return (currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING);
    }


    // IntentService OVERRIDES
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // abort playlist loading / expanding operations; a running save is left alone
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // action: LOAD, EXPAND, SAVE, or CANCEL
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoading is true for the whole operation.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME");

                // defaults to a maximum age of one day
                final long maxAgeMillis = intent.getLongExtra(
                        "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newlyLoaded = loadPlaylist(filename, maxAgeMillis);

                    // A cancellation takes precedence over a loaded result; that result is dropped
                    // and not published.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newlyLoaded != null) {
                        if (newlyLoaded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers calling
                            // getLoadedPlaylist get the new one.
                            Audio492314_PlaylistManager.setLoadedPlaylist(newlyLoaded);
                            broadcast.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.PLAYLIST_ID", newlyLoaded.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME",
                                filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // expand the currently loaded Playlist
                final Playlist originalPlaylist = Audio492314_PlaylistManager.getLoadedPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = originalPlaylist.id;

                // Resource ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four ids.
                final int episodesArrayId = intent.getIntExtra(
                        "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILES_RES_ID",
                        0);
                final int titlesArrayId = intent.getIntExtra(
                        "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                final int descriptionsArrayId = intent.getIntExtra(
                        "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                final int trackTypesArrayId = intent.getIntExtra(
                        "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                final String autoSaveFilename = intent.getStringExtra(
                        "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME");
                // A missing filename still passes this check; savePlaylist then reports
                // ERROR_SAVING.
                final boolean autoSaving = !"".equals(autoSaveFilename) &&
                        intent.getBooleanExtra(
                                "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                Playlist newlyLoaded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    // an expander left from an earlier, cancelled request is not reported again below
                    expander = null;
                } else if (originalPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(episodesArrayId);
                            String[] titles = res.getStringArray(titlesArrayId);
                            String[] descriptions = res.getStringArray(descriptionsArrayId);
                            String[] trackTypes = res.getStringArray(trackTypesArrayId);

                            // carry the original playlist's settings over to the expanded one
                            expander.path = originalPlaylist.folder;
                            expander.source = originalPlaylist.source;
                            expander.shuffleMode = originalPlaylist.shuffleMode;
                            expander.repeatMode = originalPlaylist.repeatMode;
                            newlyLoaded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newlyLoaded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newlyLoaded);
                    if (newlyLoaded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast is
                        // sent.
                        Audio492314_PlaylistManager.setLoadedPlaylist(newlyLoaded);
                        broadcast.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.PLAYLIST_ID", newlyLoaded.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The auto-save runs after the EXPANDED broadcast, so the status moves from
                    // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (autoSaving) {
                        savePlaylist(newlyLoaded, autoSaveFilename);
                    }
                } else if (!cancelled) {
                    // a request cancelled before it began was reported above
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is currently loaded. If none is loaded,
                // savePlaylist reports ERROR_SAVING.
                Playlist newPlaylist = Audio492314_PlaylistManager.getLoadedPlaylist();
                final String filename = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME");

                savePlaylist(newPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do: the cancelled flag was already set in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a CANCEL intent sets the cancelled flag and stops running operations
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs on the main thread, while
            // onHandleIntent works through intents one at a time on the worker thread. A cancel
            // queued behind a long load would otherwise only be seen after that load ends. Setting
            // the flags here reaches the operation that is running now.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
