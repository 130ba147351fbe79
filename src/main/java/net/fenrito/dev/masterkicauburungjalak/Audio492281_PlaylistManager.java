/*
 * Background service that loads a playlist file, expands the loaded playlist with tracks drawn
 * from string-array resources, and saves it back, reporting each outcome through local broadcasts.
 * Requests are handled one at a time in onHandleIntent on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it can reach work already running. The
 * status is kept in a field and mirrored to shared preferences, so the static isLoading, isSaving
 * and isExpanding checks can read it from other components. The last loaded or expanded playlist
 * sits in a static field that EXPAND and SAVE read, so a successful LOAD or setLoadedPlaylist must
 * come first.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492281_PlaylistManager extends IntentService
{
  /**
   * Shared by all instances of the service. It is set by a successful LOAD or EXPAND and by
   * setLoadedPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set only by CANCEL and never cleared here. Once it is set, every later LOAD or EXPAND handled
   * by this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   * Broadcasts copy its name, so it must be set before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on each load and each save. onStartCommand and onDestroy read it to cancel the work
   * in flight.
   */
  private volatile Playlist.PlaylistLoader store;
  /**
   * Replaced on each expansion and cancelled from the main thread by CANCEL or onDestroy.
   */
  private volatile Playlist.PlaylistExpander expander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any age
   * is used. An intent without this extra gets the 24-hour default instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.action.LOAD", null, context, Audio492281_PlaylistManager.class);
    intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Prefix shared by the action and broadcast names below; the extra keys use a different prefix
   * and do not start with it.
   */
  public static String getActionPrefix()
  {
    return "net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.";
  }

  public Audio492281_PlaylistManager()
  {
    super("Audio492281_PlaylistManager");
  }

  /**
   * Returns null when the file is stale, missing, unreadable, or the store reports cancelled or
   * failed. A failed read sets ERROR_LOADING. The store is kept in a field so CANCEL and
   * onDestroy can reach this read.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    store = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if ( store != null )
    {
      try
      {
        // The time is taken before reading, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        store.load(this, filename);

        // A load that was cancelled but did not fail sets no status here, leaving LOADING;
        // onHandleIntent then reports it as CANCELLED_LOADING.
        if ( !store.isCancelled() && !store.hasFailed() )
        {
          // Example: with maxAgeMillis 86400000 and a stored timestamp 90000000 ms before now, age
          // is 90000000 and the playlist is STALE. A timestamp after now gives a negative age and
          // is also STALE.
          long age = now - store.timestamp;

          // a stored playlist older than the allowed age (or dated in the future) is not used
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          else
          {
            playlist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent puts the playlist into the static field
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if ( store.hasFailed() )
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * setStatus writes enum names, which valueOf turns back into constants; a stored value that is
   * not a constant name would make valueOf throw. With nothing stored yet the result is UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager", Context.MODE_PRIVATE);

    if ( preferences != null && preferences.contains( "STATUS" ) )
    {
       result = PlaylistStatus.valueOf( preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
    }

    return result;
  }

  /**
   * The current status name goes into the intent, so callers set the status first. A null filename
   * or id is left out rather than sent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.STATUS", status.name());

    if (filename != null) intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    // LocalBroadcastManager delivers only to receivers registered in this process. The manager is
    // set in onCreate, so these sends need the service to have been created.
    broadcastManager.sendBroadcast(intent);
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * Writes only when the playlist is non-null and the filename is non-null and non-empty, then
   * sends PLAYLIST_SAVED. Otherwise, or when the write throws, the status ends as ERROR_SAVING and
   * an ERROR broadcast carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // The new store replaces the loader, so a CANCEL or onDestroy from here on acts on this
      // store.
      store = new Playlist.PlaylistLoader(playlist);

      if (store == null)
      {
        return;
      }

      try
      {
        store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);

        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field used by this instance's broadcasts and commits the name to shared
   * preferences synchronously, so a readStatus right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager", Context.MODE_PRIVATE);

    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, so both report true during an
   * expansion.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A store still loading or saving is marked cancelled, but not while the status is SAVING.
    if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving()))
    {
      store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    // An expansion that is running or waiting to run is cancelled too.
    if (expander != null && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * CANCEL has already been acted on in onStartCommand by the time it reaches here.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if ("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME");
        // The 24-hour default applies only when the extra is missing; createLoadIntent sends 0.
        long maxAgeMillis = intent.getLongExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 24 hours

        // A null or empty filename fails with ERROR_LOADING, and broadcastError leaves the null
        // name out.
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);

          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillis);

        // Cancellation is checked before the null result, so a cancelled load goes out as a
        // CANCELLED_LOADING error, not as PLAYLIST_NOT_LOADED.
        if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);

          return;
        }

        if (playlist == null)
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Holds STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.STATUS", status.name());
          notLoadedIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
        else
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before the broadcast, so a receiver that calls
            // getLoadedPlaylist gets this playlist.
            loadedPlaylist = playlist;
            loadedIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
          }
        }
      }
      else if ("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever the last LOAD, EXPAND or setLoadedPlaylist left in the
        // static field.
        Playlist source = loadedPlaylist;

        if (source == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);

          return;
        }

        String playlistId = source.id;
        Playlist expanded = null;

        // Each id defaults to 0 when the extra is missing, and 0 names no resource, so callers
        // pass all four ids.
        int filesResId = intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME");
        // A null filename still passes this test; savePlaylist then rejects it and reports
        // ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, source.id);
          // An expander left from an earlier, cancelled request is not reported again below.
          expander = null;
        }
        else if (source != null)
        {
          Resources resources = getResources();

          if (resources != null)
          {
            // The expander takes the source id and title, copies its folder, source, shuffle mode
            // and repeat mode, and gets the four arrays in a single addTracks call.
            expander = new Playlist.PlaylistExpander(source.id, source.title);

            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.path = source.folder;
              expander.source = source.source;
              expander.shuffleMode = source.shuffleMode;
              expander.repeatMode = source.repeatMode;
              expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A CANCEL that reached the expander while it was building wins over a result that was
        // built.
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expanded);

          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with LOAD, the static field is updated before the broadcast; AudioService was
            // already told above.
            loadedPlaylist = expanded;
            expandedIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }

          // Saving comes after the EXPANDED broadcast, so the status goes on to SAVING and then to
          // SAVED or ERROR_SAVING.
          if (saveAfterExpanding) savePlaylist(expanded, filename);
        }
        // A request cancelled before it began was reported above.
        else if (!cancelled)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no playlist loaded, savePlaylist reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME"));
      }
      else if ("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * This runs on the main thread before super queues the intent, so CANCEL can mark the loader and
   * expander that the worker is using now.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if ("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;

        if (store != null)
        {
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null)
        {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
