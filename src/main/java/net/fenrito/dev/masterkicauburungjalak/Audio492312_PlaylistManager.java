/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A successful load or expand is cached in a
 * static field, and later EXPAND and SAVE requests read that field, so a load must succeed before
 * they can do useful work. Each status change is kept in a volatile field and also committed to
 * shared preferences, so the static helpers at the end can read the latest phase from any
 * component. Cancel intents are handled in onStartCommand on the main thread. That method sets a
 * flag and marks the current loader and expander cancelled, and onHandleIntent checks both after
 * each step.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.fenrito.dev.masterkicauburungjalak.Playlist.PlaylistExpander;
import net.fenrito.dev.masterkicauburungjalak.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads and expands playlists in background.
 * Call with intent action Audio492312_PlaylistManager.action.LOAD to load a playlist
 * Call with intent action Audio492312_PlaylistManager.action.EXPAND to expand an already loaded playlist
 * Call with intent action Audio492312_PlaylistManager.action.SAVE to save an already loaded, possibly expanded, playlist
 */

public class Audio492312_PlaylistManager extends IntentService {

// Intent action strings
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";	
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * These are sent with LocalBroadcastManager, so only receivers registered in this process get
	 * them, and each one carries CATEGORY_DEFAULT.
	 */
	public static final String NOTIFICATION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String NOTIFICATION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String NOTIFICATION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String NOTIFICATION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String NOTIFICATION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
// Intent extras
	public static final String EXTRA_FILENAME = "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.PLAYLIST_ID";	
	/**
	 * A long in milliseconds; if a LOAD intent lacks it, the one-day default from onHandleIntent
	 * applies, and zero or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE = "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Each of the four resource ids names a string-array read during EXPAND and defaults to 0 when
	 * the extra is missing.
	 */
	public static final String EXTRA_FILES_RES_ID = "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the EXPAND filename is not the empty string; savePlaylist then sets
	 * ERROR_SAVING for a null filename.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus constant name, which PlaylistStatus.valueOf turns back into the enum.
	 */
	public static final String EXTRA_STATUS = "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here clears it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Always matches the value setStatus last committed; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced at the start of each load or save, and kept in a field so onStartCommand and
	 * onDestroy can reach it from the main thread and mark it cancelled.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Set by an EXPAND that gets past the cancel check and cleared when a request is refused as
	 * already cancelled.
	 */
	private volatile PlaylistExpander expander;

	// Local broadcasts
	private LocalBroadcastManager localBroadcastManager;
	
	// Cache the loaded playlist 	
	private static Playlist loadedPlaylist;
	
	/**
	 * IntentService needs a name for its worker thread, and the no-argument constructor lets the
	 * system create the service.
	 */
	public Audio492312_PlaylistManager() {
		super("Audio492312_PlaylistManager");
	}
	
	/**
	 * Static so that the static final fields above can be initialised from it.
	 */
	public static String getActionPrefix() {
		return "net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager.";
	}
	
	/**
	 * Builds an intent that loads the given playlist file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio492312_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets callers fill the cache that EXPAND and SAVE read without going through a load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Runs on the worker thread.
	 * A {@code maxAgeMillis} of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in the field rather than a local, so a cancel arriving on the main thread can reach
		// this loader while load runs.
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				Playlist playlist = null;
				// The time is taken before loading, so the age compares the saved timestamp with
				// the moment the request began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);	
				// A cancelled open returns null without setting a status, so the caller sees
				// whatever status was set before; a failed one sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future gives a negative age and counts as stale.
					// Example: max age 86,400,000 ms and a file saved 25 h ago gives an age of
					// 90,000,000 ms, so the result is STALE and no playlist is built.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is built only for a file that passes the age check, and
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A null result here means stale, failed or cancelled, and the status set above
				// tells them apart.
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * @param ctx Context or ContextWrapper
	 * @return the latest playlist status from {@code SharedPreferences}
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// Stays UNKNOWN when no status has ever been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE, and the file name matches the one setStatus writes.
		SharedPreferences prefs = ctx.getSharedPreferences("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Broadcasts the current status as an error.
	 */	
	private void broadcastError(String filename, String playlistId) {
		// Each error broadcast carries the current status name, so a receiver can tell a cancel
		// from a failure.
		Intent error = new Intent();
		error.setAction(NOTIFICATION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		// The filename and id are added only when known, and callers pass null for whichever one
		// the request lacks.
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(error);
	}
	
	/**
	 * Writes the playlist to the given file and broadcasts the outcome.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		// A missing playlist or a null or empty filename fails at once, before any storage is
		// touched.
		if (newPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader built around the playlist does the writing, and it replaces the field so
			// onDestroy sees that a save is running.
			this.loader = new PlaylistLoader(newPlaylist);
			if (this.loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is set and broadcast only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent playlistSaved = new Intent();
					playlistSaved.setAction(NOTIFICATION_PLAYLIST_SAVED);
					playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSaved.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(playlistSaved);					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the status in memory and commits it to shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so readStatus in this process sees the new value as soon as
		// this returns.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("net.fenrito.dev.masterkicauburungjalak.Audio492312.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// One day: 1000 × 3600 × 24 = 86,400,000 ms, used when a LOAD intent has no max-age extra.
		long maxAge = 1000L * 3600L * 24L;
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {				
				// LOADING is committed before any check, so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long tempMaxAge = intent.getLongExtra(EXTRA_MAX_AGE, maxAge);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {		
					Playlist playlist = loadPlaylist(filename, tempMaxAge);
					// The load counts as cancelled if the service flag, the loader or an expander
					// from an earlier request says so, and CANCELLED_LOADING then replaces
					// whatever status loadPlaylist set.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {		 		
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoaded = new Intent();
								playlistLoaded.setAction(NOTIFICATION_PLAYLIST_LOADED);
								playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is replaced only when the load result reaches this
								// broadcast.
								loadedPlaylist = playlist;
								playlistLoaded.putExtra(EXTRA_FILENAME, filename);
								playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(playlistLoaded);
							}
						} else {
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND, ERROR_LOADING, or the earlier status if
							// the open was cancelled.
							playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);							
							localBroadcastManager.sendBroadcast(playlistNotLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the cached playlist; without one it fails at once with
				// ERROR_EXPANDING and no id.
				Playlist newPlaylist = loadedPlaylist;
				if (newPlaylist != null) {
					String playlistId = newPlaylist.id;
					Playlist playlist = null;
					// Each id must name a string-array; a 0 from a missing extra makes
					// getStringArray throw Resources.NotFoundException.
					int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before this request ran is reported here, and no
					// expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylist.id);
						// An expander left from an earlier, cancelled request is not reported
						// again below.
						expander = null;
					} else if (newPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Stored in the field before tracks are added, so a cancel from the
							// main thread can reach it while it builds.
							this.expander = new PlaylistExpander(newPlaylist.id, newPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(resIdFiles);
								String[] titles = res.getStringArray(resIdTitles);
								String[] descriptions = res.getStringArray(resIdDescriptions);
								String[] trackTypes = res.getStringArray(resIdTrackTypes);
								// The expanded playlist inherits folder, source and modes from the
								// cached one.
								this.expander.path = newPlaylist.folder;
								this.expander.source = newPlaylist.source;
								this.expander.shuffleMode = newPlaylist.shuffleMode;
								this.expander.repeatMode = newPlaylist.repeatMode;
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}	
						}
					}
					// A cancel during building takes precedence over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The order is: tell AudioService, replace the cache and broadcast
						// EXPANDED, then run the optional save, which moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(playlistExpanded);
						}
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						// A request cancelled before it began was reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and checks for a missing cache or filename
				// itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}		
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created once per instance in onCreate, which runs before any intent reaches
		// onStartCommand or onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load still running is marked cancelled through the loader's state, but a loader is
		// left alone while the status is SAVING so the write can finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Cancel requests are handled here, before they are queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while the
		// worker is still busy with an earlier request, not after it in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the system to stop the service, which leads to onDestroy cancelling
			// any pending or running expander.
			stopSelf();
		}
		// super still queues the intent, and onHandleIntent does nothing more for ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the committed status, so it works from any component without a reference to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		boolean expanded = false;
		
		PlaylistStatus readStatus = readStatus(ctx);
		if (readStatus == PlaylistStatus.EXPANDING) {
			expanded = true;
		}
		return expanded;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean loadingOrExpanding = false;
		
		PlaylistStatus readStatus = readStatus(ctx);
		if (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean savingOrExpanding = false;
		
		PlaylistStatus readStatus = readStatus(ctx);
		if (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}
	
}
