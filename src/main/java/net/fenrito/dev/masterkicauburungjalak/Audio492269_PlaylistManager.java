/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, rejects it when it is older than a maximum age, and keeps the result in
 * a static current playlist. An expand rebuilds that current playlist from four string-array
 * resources through Playlist.PlaylistExpander and can save it afterwards. A save writes the
 * current playlist to a file. Every status change is also written to a shared preference so that
 * static readers in other components can query progress, while cancel requests act in
 * onStartCommand on the main thread by flagging the running loader or expander.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling background calls to load, expand and save playlists.
 */
public class Audio492269_PlaylistManager extends IntentService
{
  public static String getActionPrefix()
  {
    return "net.fenrito.dev.masterkicauburungjalak.Audio492269" + ".PlaylistManager.";
  }

  /**
   * Extras use a shorter prefix than actions and broadcasts, so the two sets of keys differ.
   */
  private static final String EXTRA_PREFIX = "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.";

  /**
   * Preferences file holding only the "STATUS" key, which setStatus writes and readStatus reads.
   */
  private static final String PREFS_NAME = "net.fenrito.dev.masterkicauburungjalak.Audio492269.PlaylistManager";

  /**
   * Default maximum age used when a load intent carries no age extra (24 * 60 * 60 * 1000).
   */
  private static final long MILLISECS_PER_DAY = 86400000L;

  /**
   * Action types that IntentService can exercise
   */
  private static final String
      ACTION_LOAD = getActionPrefix() + "action.LOAD" ,
      ACTION_EXPAND = getActionPrefix() + "action.EXPAND" ,
      ACTION_SAVE = getActionPrefix() + "action.SAVE" ,
      ACTION_CANCEL = getActionPrefix() + "action.CANCEL" ;

  /**
   * Broadcast actions and Intent extras for current status of (re)loading, saving, etc. of playlists
   */
  private static final String
      BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED" ,
      BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" ,
      BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" ,
      BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED" ,
      BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR" ;

  private static final String
      EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME" ,
      EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID" ,
      EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID" ,
      EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID" ,
      EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID" ,
      EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING" ,
      EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID" ,
      EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS" ,
      EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * Puts a maximum age of 0 into the intent, and loadPlaylist treats that as no age limit, so a
   * file of any age is accepted.
   */
  static Intent createLoadIntent( Context ctx ,
                                  String fileName )
  {
    Intent i = new Intent( ACTION_LOAD , null , ctx , Audio492269_PlaylistManager.class );
    i.putExtra( EXTRA_FILENAME , fileName );
    i.putExtra( EXTRA_MAX_AGE_MILLISECS , 0L );
    return i;
  }

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel these
   * while the worker thread replaces them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;
  private volatile boolean cancelled;
  /**
   * Holds the last value given to setStatus; error and not-loaded broadcasts copy its name into
   * EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it is shared across service instances and with the package through the getter and
   * setter, and it outlives the service for as long as the process lives.
   */
  private static Playlist currentPlaylist = null;

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  public Audio492269_PlaylistManager()
  {
    super( "Audio492269_PlaylistManager" );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance( this );
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();

      if ( ACTION_LOAD.equals( action ) )
      {
        setStatus( PlaylistStatus.LOADING );
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        // Without the extra the age limit defaults to one day; an explicit 0 turns the check off.
        long maxAgeMS = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS , MILLISECS_PER_DAY );

        // An empty or absent filename is reported as ERROR_LOADING; the error broadcast carries
        // the filename only when it is non-null.
        if ( filename == null || "".equals( filename ))
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename , null );
          return;
        }

        Playlist loadedList = loadPlaylist( filename , maxAgeMS );

        // Cancellation is checked after the synchronous load returns. The cancel flag, a cancelled
        // loader or a cancelled expander all report CANCELLED_LOADING, even if a playlist was
        // read, and currentPlaylist is then left unchanged.
        if ( cancelled ||
             ( loader != null && loader.isCancelled() ) ||
             ( expander != null && expander.isCancelled() ) )
        {
          setStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( filename , null );
        }
        else if ( loadedList != null )
        {
          // broadcast playlist loaded message with id
          if ( loadedList != null )
          {
            Intent bcast = new Intent();
            bcast.setAction( BROADCAST_LOADED );
            bcast.addCategory( Intent.CATEGORY_DEFAULT );

            // remember list
            currentPlaylist = loadedList;

            // return filename and ID
            bcast.putExtra( EXTRA_FILENAME , filename );
            bcast.putExtra( EXTRA_PLAYLIST_ID , loadedList.id );
            broadcaster.sendBroadcast( bcast );
          }
        }
        else
        {
          // A null result without a cancel covers NOT_FOUND, STALE and ERROR_LOADING; the receiver
          // tells them apart by EXTRA_STATUS, which holds the status set inside loadPlaylist.
          Intent bcast = new Intent();
          bcast.setAction( BROADCAST_NOT_LOADED );
          bcast.addCategory( Intent.CATEGORY_DEFAULT );
          bcast.putExtra( EXTRA_STATUS , status.name() );
          bcast.putExtra( EXTRA_FILENAME , filename );
          broadcaster.sendBroadcast( bcast );
        }
      }

      else if ( ACTION_EXPAND.equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );

        // current playlist ID
        Playlist initialList = currentPlaylist;
        String listId = null;

        if ( initialList != null )
        {
          listId = initialList.id;

          int fileNameResourceId = intent.getIntExtra( EXTRA_FILES_RES_ID , 0 );
          int titleResourceId = intent.getIntExtra( EXTRA_TITLES_RES_ID , 0 );
          int descriptionResourceId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID , 0 );
          int trackTypeResourceId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID , 0 );
          String filename = intent.getStringExtra( EXTRA_FILENAME );
          // Saving is skipped for an empty filename. A null filename still passes here, and
          // savePlaylist later rejects it with ERROR_SAVING.
          boolean saveAfter =

              ( "" . equals( filename ) )

                  ? false

                  : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING , false );

          final Playlist expandedList;

          if ( cancelled )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null , initialList.id );
            expandedList = null;
            // an expander left from an earlier, cancelled request is not reported again below
            expander = null;
          }

          else if ( initialList == null )
          {
            expandedList = null;
          }

          else
          {
            final Resources resources = this.getResources();

            if ( resources == null )
              expandedList = null;

            else
            {
              // A new expander is made for each request and stored in the field so that a cancel
              // arriving on the main thread can reach it while addTracks runs.
              expander = new Playlist.PlaylistExpander( initialList.id , initialList.title );

              if ( expander == null )
                expandedList = null;

              else
              {
                // The four arrays go to addTracks in this order: file names, titles, descriptions,
                // track types.
                String[] filenames = resources.getStringArray( fileNameResourceId );
                String[] titles = resources.getStringArray( titleResourceId );
                String[] descriptions = resources.getStringArray( descriptionResourceId );
                String[] types = resources.getStringArray( trackTypeResourceId );

                // Carries the current list's folder, source, shuffle and repeat modes over to the
                // expanded list.
                expander.path = initialList.folder;
                expander.source = initialList.source;
                expander.shuffleMode = initialList.shuffleMode;
                expander.repeatMode = initialList.repeatMode;
                expandedList = expander.addTracks( filenames , titles , descriptions , types ).build();
              }
            }
          }

          // Checked after build, so a cancel that arrives during addTracks discards the built
          // list, and currentPlaylist keeps the unexpanded list.
          if ( expander != null && expander.isCancelled() )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null , listId );
          }

          // success
          else if ( expandedList != null )
          {
            setStatus( PlaylistStatus.EXPANDED );
            // AudioService is told of the new list before it becomes currentPlaylist and before
            // the broadcast is sent.
            AudioService.onPlaylistExpanded( expandedList );
            // broadcast expanded message with new ID
            if ( expandedList != null )
            {
              Intent bcast = new Intent();
              bcast.setAction( BROADCAST_EXPANDED );
              bcast.addCategory( Intent.CATEGORY_DEFAULT );

              // remember expanded list
              currentPlaylist = expandedList;
              bcast.putExtra( EXTRA_PLAYLIST_ID , expandedList.id );
              broadcaster.sendBroadcast( bcast );
            }

            // saving playlist was requested
            if ( saveAfter )
            {
              // The save runs on the same worker thread after the expanded broadcast; its SAVING
              // and SAVED statuses overwrite EXPANDED.
              savePlaylist( expandedList , filename );
            }
          }

          // expandedList is null; a request cancelled before it began was reported above
          else if ( !cancelled )
          {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null , listId );
          }

        }
        else // initialList is null
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null , listId );
        }
      }

      else if ( ACTION_SAVE.equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING );

        String filename = intent.getStringExtra( EXTRA_FILENAME );
        // Saves whatever the static current playlist is at the time this request is handled; a
        // null playlist ends in ERROR_SAVING.
        savePlaylist( getCurrentPlaylist() , filename );
      }

      else if ( ACTION_CANCEL.equals( action ) )
      {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued for onHandleIntent, so a cancel takes
   * effect while an earlier request is still being handled instead of waiting behind it. The
   * cancel intent is still passed on to the queue, where onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand( Intent intent , int flags , int startId )
  {
    if ( intent != null )
    {
      final String action = intent.getAction();

      if ( ACTION_CANCEL.equals( action ) )
      {
        this.cancelled = true;
        // tell the loader to stop
        if ( loader != null )
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // tell the expander to stop
        if ( expander != null )
          expander.cancel();
        // Stopping the service leads to onDestroy, which cancels a loader or expander that is
        // still active.
        stopSelf();
      }
    }
    return super.onStartCommand( intent , flags , startId );
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left running so that a file write is not
    // interrupted; any other loading or saving loader is marked CANCELLED.
    if ( status != PlaylistStatus.SAVING )
    {
      if ( loader != null &&
           ( loader.isLoading() || loader.isSaving() ) )
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ( expander != null &&
         ( expander.isRunning() || expander.isPending() ) )
      expander.cancel();
    super.onDestroy();
  }

  private Playlist loadPlaylist( String filename , long maxAgeMS )
  {
    Playlist playlist = null;
    PlaylistStatus errorStatus;

    loader = new Playlist.PlaylistLoader();
    if ( loader != null )
    {
      try
      {
        // == (re)load
        final long now = System.currentTimeMillis();
        loader.load( this , filename );

        // Check result
        if ( loader.isCancelled() || loader.hasFailed() )
        {
          // aborted; playlist will remain null. The caller reports a cancel.
          if ( loader.hasFailed() )
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        else
        {
          // load was successful; check playlist age

          long playlistAgeMS = now - loader.timestamp;
          // Example: with maxAgeMS 86400000 and a timestamp 90000000 ms before now, the age
          // exceeds the limit and the result is STALE. A timestamp in the future gives a negative
          // age, which is also STALE. A maxAgeMS of 0 or less skips the check.
          if ( maxAgeMS > 0 &&
               ( playlistAgeMS < 0 ||
                 playlistAgeMS > maxAgeMS ) )
          {
            setStatus( PlaylistStatus.STALE );
            // playlist will remain null
          }
          else
          {
            playlist = loader.getPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            // AudioService is notified before onHandleIntent stores the list as current.
            AudioService.onPlaylistLoaded( playlist );
          }
        }
      } catch ( FileNotFoundException fnfex )
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
        // failed to load playlist; presumably not yet created
        setStatus( errorStatus );
      } catch ( IOException ioex ) {
        ioex.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
        setStatus( errorStatus );
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted preference rather than the instance field, so callers outside the service
   * see the last status; returns UNKNOWN if none was ever written. valueOf accepts the stored
   * string because setStatus only writes enum names.
   */
  static PlaylistStatus readStatus( ContextWrapper ctx )
  {
    PlaylistStatus retval = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = ctx.getSharedPreferences( PREFS_NAME , Context.MODE_PRIVATE );

    if (  settings != null &&
          settings.contains( "STATUS" ) )
    {
      retval = PlaylistStatus.valueOf( settings.getString(
          "STATUS" , PlaylistStatus.UNKNOWN.name() ) );
    }

    return retval;
  }

  /**
   * Compares the persisted status from readStatus, not the state of any running service instance.
   */
  static boolean isLoadingOrExpanding( ContextWrapper ctx )
  {
    PlaylistStatus status = readStatus( ctx );

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
  }

  static boolean isExpanding( ContextWrapper ctx )
  {
    PlaylistStatus status = readStatus( ctx );

    return status == PlaylistStatus.EXPANDING ;
  }

  static boolean isSavingOrExpanding( ContextWrapper ctx )
  {
    PlaylistStatus status = readStatus( ctx );

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
  }

  /**
   * Sends the current status name, so callers must call setStatus before calling this method.
   */
  private void broadcastError( String filename , String listId )
  {
    Intent bcast = new Intent();
    bcast.setAction( BROADCAST_ERROR );
    bcast.addCategory( Intent.CATEGORY_DEFAULT );
    bcast.putExtra( EXTRA_STATUS , status.name() );

    if ( filename != null )
      bcast.putExtra( EXTRA_FILENAME , filename );

    if ( listId != null )
      bcast.putExtra( EXTRA_PLAYLIST_ID , listId );

    broadcaster.sendBroadcast( bcast );
  }

  /**
   * Replaces the list that later expand and save requests act on.
   */
  static void setCurrentPlaylist( Playlist pl )
  {
    currentPlaylist = pl;
  }

  private void savePlaylist( Playlist pl , String filename )
  {
    // A missing playlist, a null filename or an empty filename is reported as ERROR_SAVING before
    // any file work.
    if (  pl == null ||
          filename == null || "".equals( filename ) )
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename , null );
      return;
    }

    setStatus( PlaylistStatus.SAVING );
    // Saving reuses the loader field so that onDestroy can see isSaving on it.
    loader = new Playlist.PlaylistLoader( pl );
    if ( loader == null )
      return;

    try
    {
      loader.save( this , filename );
      setStatus( PlaylistStatus.SAVED );
      Intent bcast = new Intent();
      bcast.setAction( BROADCAST_SAVED );
      bcast.addCategory( Intent.CATEGORY_DEFAULT );
      bcast.putExtra( EXTRA_FILENAME , filename );
      broadcaster.sendBroadcast( bcast );

    } catch ( IOException ioex )
    {
      ioex.printStackTrace();
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename , null );
    }
  }

  /**
   * commit writes synchronously, so the status is on disk before any broadcast that follows;
   * blocking is acceptable because this runs on the worker thread, apart from cancel handling.
   */
  private void setStatus( PlaylistStatus status )
  {
    this.status = status;
    SharedPreferences settings = getSharedPreferences( PREFS_NAME , Context.MODE_PRIVATE );
    SharedPreferences.Editor editor;
    if ( settings != null )
    {
      editor = settings.edit();
      if ( editor != null )
      {
        editor.putString( "STATUS" , status.name() );
        editor.commit();
      }
    }
  }

}
