/*
 * Keeps a map from remote audio URIs to local cache paths for one named cache file at a time, and
 * drives four helper services through intents: FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater. Their results come back as local broadcasts to the receivers registered
 * in onCreate, which update the current map and re-broadcast them as AudioCache events. The fields
 * currentFilename, savingFilename and loadingFilename tie each result to the request that caused
 * it. pendingDownloads and activeDownloads track downloads in flight and decide when the
 * foreground notification ends. lastChangeMillis and lastSaveMillis decide whether a save is
 * needed. The static cacheMaps registry shares maps by file name, so a map can be found again
 * after switching files.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind to it and call its public methods, or start it with one of the action
 * intents handled in onStartCommand. Every outgoing broadcast goes through LocalBroadcastManager,
 * so only this app's receivers see it.
 */
public class AudioCacheService extends Service
        implements ConnectionHelper
{
    /**
     * This map is static, so it outlives any one service instance and is shared by all of them. It
     * is created on the first successful registerCacheMap call and stays null until then, which is
     * why every reader checks for null. Because ConcurrentHashMap accepts no null keys or values,
     * a null map is stored as a removal.
     */
    private static Map<String ,AudioCacheMap> cacheMaps;

    /**
     * Holds the name of the cache file whose map is in cacheMap. An empty value means no file has
     * been selected yet. In that case selectFile merges into the chosen map instead of saving, and
     * downloads are tagged with an empty name.
     */
    private String currentFilename =
            "";

    /**
     * Holds the name of the save in flight. startSave refuses a second save with the same name
     * while it is set, and the saver receiver ignores results for any other name. It stays null
     * until onCreate sets it to empty.
     */
    private String savingFilename;

    /**
     * Holds the name of the load in flight. startLoad skips a repeat request for the same name,
     * and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches act only on this
     * name.
     */
    private String loadingFilename;

    /**
     * When this is non-empty, each terminal saver broadcast starts a load of this name and then
     * clears it. startLoad also clears it when it starts a load of the same name.
     */
    private String nextFilename =
            "";

    /**
     * Counts downloads started by startDownload whose terminal broadcast has not arrived yet. Each
     * terminal branch that finds the work done lowers it and clamps it at 0. On reaching 0, the
     * map is saved if it changed and foreground mode ends.
     */
    private int activeDownloads;

    /**
     * Holds the URIs of downloads in flight, so startDownload can return early for them. The set
     * is dropped back to null whenever its last entry is removed, so every reader must allow for
     * null.
     */
    private Set<String> pendingDownloads;

    /**
     * Holds the start time of the last save the saver confirmed. hasUnsavedChanges compares it
     * with lastChangeMillis.
     */
    private long lastSaveMillis;

    /**
     * When the save in flight started.
     */
    private long saveStartMillis;

    /**
     * Stamped by every map status change and after each load or merge. A value later than
     * lastSaveMillis means a save is due.
     */
    private long lastChangeMillis;

    /**
     * This listener is handed to every map that becomes current. It turns a delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast with a formatted message naming the path.
     */
    private AudioCacheMap.EventListener cacheEventListener = new AudioCacheMap.EventListener()
    {
        @Override
        public final void onFileDeleted(String _fromUri, String _toPath, boolean _deleted)
        {
            if(_deleted)
            {
                broadcastDeleted(_fromUri, _toPath);
            }
            else
            {
                broadcastErrorFor(_fromUri, getString(R.string.unable_to_delete_file, _toPath));
            }
        }
    };

    /**
     * The field initializer gives the service a map before any file is selected. onCreate only
     * replaces it when it is null or equals AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheEventListener);

    /**
     * When non-null, this listener receives each status change after the local STATUS_CHANGE
     * broadcast has been sent.
     */
    private ConnectionHelper.StatusListener statusListener;

    /**
     * selectCache, onCreate and the merge branch of the loader receiver attach this listener to
     * whichever map becomes current. Each change it sees is time-stamped, broadcast as
     * STATUS_CHANGE with the state name and the URI, and then passed on.
     */
    private ConnectionHelper.StatusListener forwardingStatusListener = new ConnectionHelper.StatusListener()
    {
        @Override
        public final void onStatusChanged(String _filename, CacheItem.CacheState _state)
        {
            // The stamp must come first. It is what makes hasUnsavedChanges return true, so a
            // later terminal download broadcast or onDestroy will save the map. Without it, status
            // changes would never be written.
            lastChangeMillis = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("net.fenrito.dev.masterkicauburungjalak.AudioCache.broadcast.STATUS_CHANGE");

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.STATUS", _state.name());

            broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILE", _filename);

            AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);

            if(statusListener != null)
            {
                statusListener.onStatusChanged(_filename, _state);
            }

        }
    };

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * This stays null until onCreate runs. Every broadcast helper and every receiver registration
     * dereferences it, so none of them may run earlier.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Ignores a null or empty name. A non-null map is stored under the name, replacing any earlier
     * one, and a null map removes the entry. For example, registering "a" with map m and then "a"
     * with null leaves no entry for "a".
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if(filename != null && filename.length() > 0)
        {
            if(cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if(cacheMaps != null)
            {
                if(cacheMap != null)
                {
                    cacheMaps.put(filename, cacheMap);
                }
                else
                {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when nothing was ever registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if(filename != null && filename.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(filename);
        }
        else
        {
            return null;
        }
    }

    /**
     * Starts a save of the current map under currentFilename, but only if something changed since
     * the last confirmed save. startSave itself still skips an empty currentFilename and a save of
     * the same name already in flight.
     */
    private void saveCurrentCacheIfChanged()
    {
        if(hasUnsavedChanges())
        {
            System.currentTimeMillis();

            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Writes the flag "notfound_<filename>" into the private preferences file "AudioCacheService".
     * mergeAndDelete reads this flag and will not ask for that file again. apply() queues the
     * write and does not wait for the disk.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if(sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();

                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Sets up state in dependency order. The broadcast manager comes first because every receiver
     * registers with it. The notification channel must exist before startForeground uses the
     * "audio_cache" id. Each receiver is created and registered only if it is not already present,
     * and onDestroy unregisters every one of them.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0 and later need a channel for any notification. Low importance, with no
        // lights, vibration or badge, keeps the download notification quiet.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setShowBadge(false);

            channel.enableLights(false);

            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(cacheEventListener);
        }

        // Attaching the listener here means status changes on the initial map are time-stamped and
        // broadcast just like those on maps selected later.
        cacheMap.statusListener = forwardingStatusListener;

        // The filter lists the five FileDownloader actions the receiver handles. Because an intent
        // only matches if every one of its categories is in the filter, the filter includes
        // DEFAULT so intents that carry DEFAULT still match.
        if (downloaderReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("net.fenrito.dev.masterkicauburungjalak.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("net.fenrito.dev.masterkicauburungjalak.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // Starts with no save in flight, so the first startSave for any name goes ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("net.fenrito.dev.masterkicauburungjalak.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                // Starts with no load in flight, so the first startLoad for any name goes ahead.
                loadingFilename = "";
            }
        }

        // The updater reports on downloads that were tagged with a cache file other than the
        // current one. Its results release the download count just as the downloader's do.
        if (updaterReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("net.fenrito.dev.masterkicauburungjalak.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.fenrito.dev.masterkicauburungjalak.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Each bind returns a new ServiceBinder built around this service, so bound clients call its
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * This and the next two setters pass straight through to the current map. They do nothing
     * after onDestroy has cleared cacheMap.
     */
    public final void setProgress(String filename, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(filename, progress);
        }
    }

    public final void setState(String filename, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setState(filename, state);
        }
    }

    public final void setDownloaded(String filename, boolean downloaded)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(filename, downloaded);
        }
    }

    /**
     * Switches the current cache file. Selecting the current name does nothing. If another name is
     * current, its map is registered and saved, and then the new name is selected without merging.
     * If no name is current yet, the new name is selected with merging, so entries added before
     * any selection end up in its map. An empty name is ignored, and a null name throws
     * NullPointerException at length().
     */
    public final void selectFile(String filename)
    {
        if(filename.length() > 0)
        {
            if(cacheMap != null)
            {
                if(filename.equals(currentFilename))
                {
                    return;
                }
                else if(currentFilename != null && currentFilename.length() > 0)
                {
                    // For example, with "a" current, selectFile("b") registers the map under "a",
                    // starts a save of "a", and falls through to selectCache("b", false). The
                    // start of that save does not hold up the switch.
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
                else
                {
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    /**
     * Makes the map registered under filename current. If none is registered, a new empty map is
     * registered and a load is started; once LOADED arrives for a name that is still current, this
     * method runs again with merging on. In both cases currentFilename is set last.
     */
    private void selectCache(String filename, boolean mergeWithCurrent)
    {
        AudioCacheMap found = getCacheMap(filename);

        if (found == null)
        {
            // The new map needs both listeners. The event listener is given in the constructor,
            // and the status listener is set just below.
            cacheMap = new AudioCacheMap(cacheEventListener);

            cacheMap.statusListener = forwardingStatusListener;

            registerCacheMap(filename, cacheMap);

            startLoad(filename);
        } else
        {
            // Re-attaching both listeners makes sure a map taken from the registry reports to this
            // service instance, even if the map was registered by an earlier one.
            found.eventListener = cacheEventListener;

            found.statusListener = forwardingStatusListener;

            // Entries from the map in use are folded into the found map only when asked. Merging a
            // map into itself is skipped.
            if (mergeWithCurrent && cacheMap != null)
            {
                if (found != cacheMap)
                {
                    found.mergeFrom(cacheMap);
                }
            }
            cacheMap = found;
        }

        currentFilename = filename;
    }

    /**
     * Asks AudioCacheLoader to read the named file. A null or empty name, or the name already
     * loading, is ignored. loadingFilename is set before the service starts so the loader
     * receiver's checks can match the reply.
     */
    final void startLoad(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(intent);

            if (filename.equals(nextFilename))
            {
                nextFilename = "";
            }
        }
    }

    /**
     * Tells listeners that a URI now has a local copy at the given path. Both the downloader and
     * updater receivers call it.
     */
    final void broadcastDownloaded(String _fromUri, String _toPath)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("net.fenrito.dev.masterkicauburungjalak.AudioCache.broadcast.DOWNLOADED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", _fromUri);

        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TO_PATH", _toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used by the cache map's delete event and by the FileDeleter callback in deleteCache.
     */
    final void broadcastDeleted(String _fromUri, String _toPath)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("net.fenrito.dev.masterkicauburungjalak.AudioCache.broadcast.DELETED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", _fromUri);

        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TO_PATH", _toPath);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE. Saver and loader
     * failures use it, as do downloader errors that carry no message.
     */
    final void broadcastErrorEmpty()
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("net.fenrito.dev.masterkicauburungjalak.AudioCache.broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends an ERROR broadcast that names the affected URI in FILE and carries a readable message
     * in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String _file, String _errorMessage)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("net.fenrito.dev.masterkicauburungjalak.AudioCache.broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.ERROR_MESSAGE", _errorMessage);

        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILE", _file);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a normal load of the current file and after a successful merge, each time with
     * the name of the file that was read.
     */
    final void broadcastLoaded(String _filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("net.fenrito.dev.masterkicauburungjalak.AudioCache.broadcast.LOADED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME", _filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by cancelled saves and cancelled loads. Receivers cannot tell the two apart from this
     * broadcast alone.
     */
    final void broadcastCancelled(String _filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("net.fenrito.dev.masterkicauburungjalak.AudioCache.broadcast.CANCELLED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME", _filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Both times start at 0, so a fresh service has nothing unsaved. Example: a status change at
     * 1000 and a confirmed save started at 1500 give false; another change at 2000 gives true.
     * Equal times count as saved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename when
     * SAVE_CACHE names a file.
     */
    private void saveCache(String filename)
    {
        startSave(filename, cacheMap);
    }

    /**
     * Sends the map to AudioCacheSaver under filename. The map is registered under that name
     * first, so it can be looked up by name. savingFilename and saveStartMillis are set before the
     * service starts, so the SAVED reply can match and record the start time. For example, a save
     * started at 1500, a change at 1600 and SAVED at 1700 give lastSaveMillis 1500, so the 1600
     * change still counts as unsaved.
     */
    private void startSave(String filename, AudioCacheMap cacheMap)
    {
        if (filename == null || filename.length() <= 0 || cacheMap == null || filename.equals(savingFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCacheMap(filename, cacheMap);

        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME", filename);

        savingFilename = filename;

        saveStartMillis = System.currentTimeMillis();

        // ContextCompat calls startForegroundService on Android 8.0 and later and startService on
        // earlier versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns false when the set is null or the URI is null.
     */
    final boolean isPendingDownload(String _fromUri)
    {
        return pendingDownloads != null && _fromUri != null && pendingDownloads.contains(_fromUri);
    }

    /**
     * The set is created on first use. Adding a URI that is already present changes nothing, so
     * DOWNLOADING may add a URI that startDownload already added.
     */
    private void addPending(String _fromUri)
    {
        if(pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(_fromUri);
    }

    /**
     * One builder is created on first use and reused for the initial foreground notification and
     * for every progress update. Text and progress set on it stay until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) //so when data is updated don't make sound and alert again
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only bring the service up.
     * START_NOT_STICKY tells the system not to recreate the service after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.START"))
        {

        }
        else if(action.equals("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME");

            // A missing or empty FILENAME falls back to the current file. If that is empty too,
            // startSave's guard drops the request.
            if((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // When ONLY_IF_CHANGED is true, the save is skipped if nothing changed since the last
            // confirmed save. When it is absent, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("net.fenrito.dev.masterkicauburungjalak.extra.ONLY_IF_CHANGED",
                    false);
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if(action.equals("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME");

            // Uses the same fallback as SAVE_CACHE. startLoad then ignores an empty name and a
            // name that is already loading.
            if((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            startLoad(filename);

        }
        else if(action.equals("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.SET_ITEM"))
        {

        }
        else if(action.equals("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DOWNLOAD"))
        {
            // Missing boolean extras default to false, and a missing AUTOPLAY_INTENT arrives as
            // null, which startDownload accepts.
            startDownload(intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI"),
                    intent.getBooleanExtra("net.fenrito.dev.masterkicauburungjalak.extra.OVERWRITE", false),
                    intent.getBooleanExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY_INTENT"));
        }
        else if(action.equals("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DELETE"))
        {
            deleteCache(intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns true if the URI is already pending, if a cached copy exists on disk (an
     * ALREADY_IN_CACHE broadcast is sent), or if a download was started. It returns false when
     * there is no map, when the URI is null or empty, or when CachePolicy.canDownload() refuses.
     * With overwrite set, the cached copy check is skipped.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent)
    {
        if(isPendingDownload(fromUri))
        {
            return true;
        }

        boolean startedDownload = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Get path of existing cache item, if ready to use
            if (!overwrite && cacheMap.isCached(fromUri))
            {
                final String existingPath = cacheMap.getPath(fromUri);

                // Claims to have a cache copy, so verify existence
                if (new File(existingPath).exists())
                {
                    // Setting READY lets status listeners see that the item is usable. The change
                    // also stamps lastChangeMillis. If the map says the URI is cached but the file
                    // is gone, this block is skipped and a new download follows.
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                    startedDownload = true;

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("net.fenrito.dev.masterkicauburungjalak.AudioCache.broadcast.ALREADY_IN_CACHE");

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", fromUri);

                    broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TO_PATH", existingPath);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // Decide to download only if not started yet, or to overwrite existing file
            if (!startedDownload && CachePolicy.canDownload())
            {
                // Clearing the content text drops the file name that an earlier PROGRESS update
                // may have left on the shared builder.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Foreground is entered and the count raised only for a download that starts.
                // Terminal downloader and updater broadcasts lower it and leave foreground once it
                // reaches 0.
                activeDownloads++;

                // Every download uses the same notification id. A second download therefore
                // replaces the foreground notification instead of adding another, and PROGRESS
                // updates edit that same one.
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED is set before the downloader starts, which is what lets cancelDownload
                // act on a download that has not begun yet.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                // Creates the cache directory and any missing parents. An existing directory is
                // left as it is.
                new File(cacheMap.getDirectory()).mkdirs();

                // The generated path is stored in the map first. TO_PATH is then read back from
                // the map, so the map and the downloader agree on the path.
                String toPath = cacheMap.generatePath(fromUri);

                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", fromUri);

                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TO_PATH", cacheMap.getPath(fromUri));

                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.ACCEPT_HEADER", "audio/*");

                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", autoplay);

                // Tags the download with the file that is current now. If the user switches files
                // before it finishes, the receiver sees a different tag and hands the result to
                // AudioCacheUpdater instead of the new map.
                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUDIO_CACHE_FILENAME", currentFilename);

                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.OVERWRITE", false);

                ArrayList<String> unacceptables = new ArrayList<>();

                unacceptables.add("text/html");

                intent.putStringArrayListExtra("net.fenrito.dev.masterkicauburungjalak.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptables);

                startService(intent);

                startedDownload = true;

                // The URI is marked pending only after the service start call, so
                // isPendingDownload is true from then until a terminal broadcast removes it.
                addPending(fromUri);
            }
        }

        return startedDownload;
    }

    /**
     * Starts a download with no overwrite and no autoplay, and returns the same result as
     * startDownload.
     */
    public final boolean download(String _fromUri)
    {
        return startDownload(_fromUri, false, false, null);
    }

    /**
     * Returns true whenever the URI is cached and CachePolicy.canDownload() allows it, even if no
     * path is recorded. It returns false otherwise. If the file exists, FileDeleter removes it and
     * its callback reports the result. If it is already gone, the item is marked not downloaded
     * and READY right away, with no broadcast.
     */
    public final boolean deleteCache(final String uri)
    {
        if (cacheMap != null && uri != null && uri.length() > 0)
        {
            if (CachePolicy.canDownload() && cacheMap.isCached(uri))
            {
                final String path = cacheMap.getPath(uri);

                // Skip delete if there is no cache path
                if (path != null && path.length() > 0)
                {

                    // Delete only if cache copy exists
                    if (new File(path).exists())
                    {
                        // The callback runs after the deletion finishes. Only a success marks the
                        // item not downloaded and READY. A failure leaves the map as it was and
                        // broadcasts an error naming the path.
                        new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public final void onDeleted(boolean _deleted)
                            {
                                if (_deleted)
                                {
                                    cacheMap.setDownloaded(uri, false);

                                    cacheMap.setState(uri, CacheItem.CacheState.READY);

                                    broadcastDeleted(uri, path);
                                } else
                                {
                                    broadcastErrorFor(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }

                            }
                        }).execute(path);
                    } else
                    {
                        cacheMap.setDownloaded(uri, false);

                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                    }

                    return true;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Asks AudioCacheLoader to read another cache file in merge mode. The loader receiver then
     * merges that file into the current map and deletes it. Files flagged as not found and the
     * current file are skipped. An empty name is ignored, and a null name throws
     * NullPointerException at length().
     */
    public final void mergeAndDelete(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;

            if (filename.length() > 0)
            {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);

                if (sharedPrefs != null)
                {
                    notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentFilename))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME", filename);

                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * This and the next three readers return false, "", CacheItem.empty() and false respectively
     * once onDestroy has cleared the map.
     */
    public final boolean isCached(String fromUri)
    {
        if(cacheMap != null)
        {
            return cacheMap.isCached(fromUri);
        }
        else
        {
            return false;
        }
    }

    public final String getPath(String fromUri)
    {
        if(cacheMap != null)
        {
            return cacheMap.getPath(fromUri);
        }
        else
        {
            return "";
        }
    }

    public final CacheItem getItem(String fromUri)
    {
        if(cacheMap != null)
        {
            return cacheMap.getItem(fromUri);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String fromUri)
    {
        if(cacheMap != null)
        {
            return cacheMap.hasItem(fromUri);
        }
        else
        {
            return false;
        }
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. It sends CANCEL to FileDownloader with the same
     * URI and cache-file tag that startDownload uses. The state changes later, when the CANCELLED
     * broadcast arrives.
     */
    public final void cancelDownload(String uri)
    {
        if (cacheMap != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheState state = cacheMap.getState(uri);

            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", uri);

                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TIMESTAMP", System.currentTimeMillis());

                intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no result arrives halfway through teardown.
     * savingFilename is cleared on the way, so the final saveCurrentCacheIfChanged is not blocked
     * by an earlier save of the same name. Its reply will find no receiver. After that the
     * listeners are detached and the map is dropped, so the setters and readers fall back to their
     * no-map paths.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCacheIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;

            cacheMap.eventListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Maps downloader results onto the current map and onto the download count. Each branch checks
     * the URI and the cache-file tag before changing anything.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action =
                    intent.getAction();

            String intentsFilename =
                    intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUDIO_CACHE_FILENAME");

            // False when the broadcast carries no cache file tag. Every branch below changes the
            // map only when the download was tagged with the current file or the current map
            // already has the URI.
            boolean usingCurrentFilename =
                    (intentsFilename != null && intentsFilename.equals(currentFilename));

            // A download that belongs here is marked DOWNLOADING and added to the pending set,
            // then announced as an AudioCache DOWNLOADING broadcast that carries the target path.
            if ("net.fenrito.dev.masterkicauburungjalak.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action))
            {
                String fromUri =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if(usingCurrentFilename || cacheMap.hasItem(fromUri))
                    {
                        String toPath =
                                intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.TO_PATH");

                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        addPending(fromUri);

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("net.fenrito.dev.masterkicauburungjalak.AudioCache.broadcast.DOWNLOADING");

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", fromUri);

                        broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TO_PATH", toPath);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("net.fenrito.dev.masterkicauburungjalak.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action))
            {
                String fromUri =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if(usingCurrentFilename || cacheMap.hasItem(fromUri))
                    {
                        String toPath =
                                intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.TO_PATH");

                        // The downloaded flag is set before the state, so listeners woken by the
                        // DOWNLOADED state already see the flag.
                        cacheMap.setDownloaded(fromUri, true);

                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // With AUTOPLAY set, the attached PendingIntent is sent. One that has
                        // already been cancelled throws CanceledException, which is swallowed, so
                        // the rest of the branch still runs.
                        if (intent.getBooleanExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", false))
                        {
                            PendingIntent startAudiofile =
                                    intent.getParcelableExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY_INTENT");

                            if (startAudiofile != null)
                            {
                                try
                                { startAudiofile.send(); }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // This must be computed before the URI leaves the pending set, because
                        // isPendingDownload would return false afterwards and the count would
                        // never be lowered.
                        boolean workDone = usingCurrentFilename || isPendingDownload(fromUri);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // For example, two downloads started give a count of 2. The first
                        // DOWNLOADED drops it to 1 and the notification stays. The second drops it
                        // to 0, which saves the map if it changed and calls stopForeground(true),
                        // removing the notification.
                        if (workDone)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveCurrentCacheIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A tag that differs from the current file sends the result to the updater as
                    // well, even when the current map also held the URI and was updated above.
                    if(!usingCurrentFilename)
                    {
                        String path = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.TO_PATH");

                        // The download belongs to another cache file, so let the updater record it there
                        if (intentsFilename != null && !intentsFilename.isEmpty() && fromUri != null &&
                                !fromUri.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent updaterIntent = new Intent(
                                    "net.fenrito.dev.masterkicauburungjalak.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                // The downloader's extras are copied over, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The cache name, KEY and PATH are then set
                                // explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUDIO_CACHE_FILENAME", intentsFilename);

                            updaterIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.KEY", fromUri);

                            updaterIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("net.fenrito.dev.masterkicauburungjalak.FileDownloader.broadcast.PROGRESS"
                    .equals(action))
            {
                String fromUri =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if(usingCurrentFilename || cacheMap.hasItem(fromUri))
                    {
                        // Missing byte counts default to 0. Both values are passed to the
                        // notification as int.
                        long progress =
                                intent.getLongExtra("net.fenrito.dev.masterkicauburungjalak.extra.PROGRESS_BYTES", 0);

                        long length =
                                intent.getLongExtra("net.fenrito.dev.masterkicauburungjalak.extra.TOTAL_BYTES", 0);

                        String notificationText = "";

                        String toPath = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.TO_PATH");

                        // The notification shows only the file name. For example, "/x/y/song.mp3"
                        // gives "song.mp3". A backslash is tried only when the path has no forward
                        // slash, and a path with neither keeps its full text.
                        if (toPath != null)
                        {
                            notificationText = toPath;

                            int lastSep = notificationText.lastIndexOf('/');

                            if (lastSep < 0)
                            {
                                lastSep = notificationText.lastIndexOf('\\');
                            }

                            if (lastSep >= 0)
                            {
                                notificationText = notificationText.substring(lastSep + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(notificationText)
                                .setProgress((int) length, (int) progress, false)
                                .build();

                        // Posting with the foreground notification's id updates it in place
                        // instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("net.fenrito.dev.masterkicauburungjalak.FileDownloader.broadcast.CANCELLED"
                    .equals(action))
            {
                String fromUri =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if(usingCurrentFilename || cacheMap.hasItem(fromUri))
                    {
                        // The state is changed only for a download that belongs to the current
                        // map. The count below is released either way.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    // Same order as in DOWNLOADED: workDone is decided from the pending set
                    // before the URI is removed from it. A download of a file switched away from
                    // is still released here.
                    boolean workDone = usingCurrentFilename || isPendingDownload(fromUri);

                    if (workDone)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveCurrentCacheIfChanged();

                            // Ending foreground here works just as it does in the DOWNLOADED
                            // branch. Only the last download in flight removes the notification.
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("net.fenrito.dev.masterkicauburungjalak.FileDownloader.broadcast.ERROR"
                    .equals(action))
            {
                String fromUri =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0)
                {
                    if(usingCurrentFilename || cacheMap.hasItem(fromUri))
                    {
                        // The item is marked ERROR only when the download belongs to the current
                        // map, and only then is an error broadcast sent.
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        // A non-empty ERROR_MESSAGE is forwarded with the URI as the FILE extra.
                        // Otherwise the error goes out with an empty FILE extra.
                        String errorMessage = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.ERROR_MESSAGE");

                        if(errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorFor(fromUri, errorMessage);
                        }
                        else
                        {
                            broadcastErrorEmpty();
                        }
                    }

                    // A download of a file switched away from is still released here.
                    boolean workDone = usingCurrentFilename || isPendingDownload(fromUri);

                    if (workDone)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveCurrentCacheIfChanged();

                            // When the last download in flight fails, the map is saved if it
                            // changed and foreground mode ends, just as it does on success.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Only a result that names the save in flight is accepted, and any
     * other is ignored. Every accepted outcome clears savingFilename and then starts a load of
     * nextFilename if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action =
                    intent.getAction();

            if("net.fenrito.dev.masterkicauburungjalak.AudioCacheSaver.broadcast.SAVED"
                    .equals(action))
            {
                String filename =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename))
                {
                    // The save covers the changes made before it started; later ones stay unsaved.
                    lastSaveMillis = saveStartMillis;

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("net.fenrito.dev.masterkicauburungjalak.AudioCache.broadcast.SAVED");

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME", filename);

                    // Listeners get SAVED only after lastSaveMillis is updated, so any check they
                    // make right away sees the save.
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Clearing the name lets the next save of the same file go ahead.
                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoad(nextFilename);

                        nextFilename = "";
                    }
                }
            }
            else if("net.fenrito.dev.masterkicauburungjalak.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action))
            {
                String filename =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename))
                {
                    // lastSaveMillis is not changed, so the changes stay unsaved and the next
                    // check will save them again.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoad(nextFilename);

                        nextFilename = "";
                    }
                }
            }
            else if("net.fenrito.dev.masterkicauburungjalak.AudioCacheSaver.broadcast.ERROR"
                    .equals(action))
            {
                String filename =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME");

                if(filename != null && filename.equals(savingFilename))
                {
                    // As with a cancel, a failed save leaves hasUnsavedChanges true, so a later
                    // trigger retries the save.
                    broadcastErrorEmpty();

                    savingFilename = "";

                    if (nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoad(nextFilename);

                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. MERGE_AND_DELETE picks between a normal load of the current file and
     * merging another file into the current map. A missing flag means a normal load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action =
                    intent.getAction();

            if("net.fenrito.dev.masterkicauburungjalak.AudioCacheLoader.broadcast.LOADED"
                    .equals(action))
            {
                String filename =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME");

                if(filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("net.fenrito.dev.masterkicauburungjalak.extra.MERGE_AND_DELETE",
                                    false);

                    if(!mergeAndDelete)
                    {
                        // A normal load is applied only while its file is still current. The
                        // result of a load for a file switched away from is ignored.
                        if(filename.equals(currentFilename))
                        {
                            // Merging folds the entries of the map in use into the map registered
                            // under the name, so changes made while the load ran are kept.
                            selectCache(filename, true);

                            if(filename.equals(nextFilename))
                            {
                                nextFilename = "";
                            }

                            // Stamping the change makes the loaded and merged map count as
                            // unsaved, so it is written back later.
                            lastChangeMillis = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                    else
                    {
                        boolean merged = false;

                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) //Don't delete the active file!
                        {
                            // This local variable hides the field. The service's current map is
                            // reached as AudioCacheService.this.cacheMap.
                            AudioCacheMap cacheMap = getCacheMap(filename);

                            if (cacheMap != null)
                            {
                                if (cacheMap != null)
                                {
                                    cacheMap.eventListener = cacheEventListener;

                                    cacheMap.statusListener = forwardingStatusListener;

                                    // The map read from the other file takes in the current
                                    // entries and becomes the current map. It is then registered
                                    // under the current file's name, so that name now refers to
                                    // the combined map.
                                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                                    {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = cacheMap;
                                    registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs asynchronously, and its result is
                                // not used.
                                File cacheJsonFile = getFileStreamPath(filename);

                                final String pathBeingDeleted = cacheJsonFile.getAbsolutePath();

                                if (cacheJsonFile.exists())
                                {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean _success) {
                                        }
                                    }).execute(pathBeingDeleted);
                                }

                                // The flag stops mergeAndDelete from requesting this file again,
                                // and removing the registry entry keeps the file's old map from
                                // being reused.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        // When the registry had no map under the name, nothing is stamped and no
                        // LOADED broadcast is sent.
                        if (merged)
                        {
                            lastChangeMillis = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                }
            }
            else if("net.fenrito.dev.masterkicauburungjalak.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action))
            {
                String filename =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME");

                // A cancel is reported only for the load in flight, and clearing the name allows
                // that file to be requested again.
                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if("net.fenrito.dev.masterkicauburungjalak.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action))
            {
                String filename =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("net.fenrito.dev.masterkicauburungjalak.extra.MERGE_AND_DELETE",
                                false);

                // In merge mode a missing file is only flagged, with no error broadcast. In a
                // normal load it becomes an error, but only if it matches the load in flight.
                if(mergeAndDelete)
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastErrorEmpty();

                    loadingFilename = "";
                }
            }
            else if("net.fenrito.dev.masterkicauburungjalak.AudioCacheLoader.broadcast.ERROR"
                    .equals(action))
            {
                String filename =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra("net.fenrito.dev.masterkicauburungjalak.extra.MERGE_AND_DELETE",
                                false);

                // In merge mode a read error is dropped silently. In a normal load it becomes an
                // error for the matching load in flight.
                if(!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastErrorEmpty();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with a file other than the current
     * one. Each result is keyed by KEY, which holds the URI. A result releases the download count
     * only if that URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action =
                    intent.getAction();

            if("net.fenrito.dev.masterkicauburungjalak.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action))
            {
                String key =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.KEY");

                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.PATH");

                    // Autoplay runs here as well, using the extras the downloader receiver copied
                    // into the updater intent.
                    if (intent.getBooleanExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", false))
                    {
                        PendingIntent startAudiofile =
                                intent.getParcelableExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY_INTENT");

                        if (startAudiofile != null)
                        {
                            try
                            {
                                startAudiofile.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // This is decided before removal, as in the downloader branches. A URI already
                    // removed by the DOWNLOADED branch is not pending, so the else branch only
                    // broadcasts and leaves the count as it is.
                    boolean workDone = isPendingDownload(key);

                    if (workDone)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveCurrentCacheIfChanged();

                            stopForeground(true);
                        }
                    } else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("net.fenrito.dev.masterkicauburungjalak.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action))
            {
                String key =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.KEY");

                if(key != null && key.length() > 0)
                {
                    // A cancelled update releases the count only for a URI that is still pending,
                    // and no broadcast is sent.
                    boolean workDone = isPendingDownload(key);

                    if (workDone)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveCurrentCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if("net.fenrito.dev.masterkicauburungjalak.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action))
            {
                String key =
                        intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.KEY");

                if(key != null && key.length() > 0)
                {
                    // A failed update releases the count only for a URI that is still pending, and
                    // no error is broadcast for it.
                    boolean workDone = isPendingDownload(key);

                    if (workDone)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // When the last pending update fails, the current map is still saved
                            // if it changed, and foreground mode ends.
                            saveCurrentCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
