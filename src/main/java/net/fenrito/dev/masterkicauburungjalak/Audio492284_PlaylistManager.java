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
 * Runs each intent one at a time on a worker thread, while onStartCommand() runs first on the main
 * thread, so a CANCEL can reach a load or expansion already in progress. The status is also
 * mirrored into SharedPreferences so activities can read it without binding to the service.
 */
public class Audio492284_PlaylistManager extends IntentService {

	/**
	 * 	Store the current playlist in a static variable.
	 */

	private static Playlist currentPlaylist;

	/**
	 * 	The status of the Playlist Manager, UNKNOWN until it is set.
	 */

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * 	Local broadcast manager used to send the results.
	 */

	private LocalBroadcastManager broadcastManager;

	/**
	 * 	This boolean value is used to find out if the user wants to cancel 
	 * 	loading or expanding operations.
	 */

	private volatile boolean cancelled;

	/**
	 * 	Loads and saves playlist files.
	 */

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * 	Expands a playlist with the tracks given in resource arrays.
	 */

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * 	Is called by Activities to create an intent to load a particular
	 * 	playlist.
	 * 	
	 * @param context the context of the calling activity.
	 * @param filename the file name of the playlist to load.
	 * @return the intent.
	 */

	static Intent createLoadIntent(Context context, String filename) {

		// This action must match the LOAD action string tested in onHandleIntent().
		Intent intent = new Intent(
				"net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.action.LOAD",
				null, context, Audio492284_PlaylistManager.class);

		intent.putExtra(
				"net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME",
				filename);
		// A maximum age of 0 turns the age check off. Without this extra, onHandleIntent() would
		// fall back to 24 hours.
		intent.putExtra(
				"net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);

		return intent;
	}

	/**
	 * @return the string used as a prefix for Actions associated with the
	 * 	Playlist Manager.
	 */

	public static String getActionPrefix() {

		// Only action names use this prefix. Extra keys use a different prefix without
		// "Audio492284", so the prefix cannot be used to build them.
		return "net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.";
	}

	/**
	 * @param context the context of the calling activity.
	 * @return the status of the Playlist Manager contained in the Shared
	 * 	Preferences.
	 */

	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// This preferences name must equal the one written in setStatus(); the concatenated string
		// there is identical.
		SharedPreferences prefs = context.getSharedPreferences(
				"net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager",
				MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains("STATUS")) {

				// valueOf() throws IllegalArgumentException for a name that is not a
				// PlaylistStatus constant. setStatus() only ever writes status.name().
				ret = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));

			}

		}

		return ret;
	}

	/**
	 * 	Determined that an error occurred, broadcast an error message of the
	 * 	appropriate type.
	 * 	
	 * @param filename the file name, if known.
	 * @param id the ID of the playlist, if known.
	 */

	private void broadcastError (String filename, String id) {

		Intent intent = new Intent();

		intent.setAction(
				"net.fenrito.dev.masterkicauburungjalak.Audio492284." +
						"PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Reports the status as it is now, so callers call setStatus() before broadcastError().
		intent.putExtra(
				"net.fenrito.dev.masterkicauburungjalak." +
						"PlaylistManager.extra.STATUS",
						status.name());

		if (filename != null) {

			intent.putExtra(
					"net.fenrito.dev.masterkicauburungjalak." +
							"PlaylistManager.extra.FILENAME", filename);
		}

		if (id != null) {

			intent.putExtra(
					"net.fenrito.dev.masterkicauburungjalak." +
							"PlaylistManager.extra.PLAYLIST_ID", id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * 	Set the current playlist.
	 * 	
	 * @param playlist the playlist to set.
	 */

	static void setCurrentPlaylist(Playlist playlist) {

		// The field is static, so the playlist is shared with activities and outlives any one
		// service instance.
		Audio492284_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * 	Create the Playlist Manager with the name of its worker thread.
	 */

	public Audio492284_PlaylistManager() {

		super("Audio492284_PlaylistManager");
	}

	/**
	 * 	Return the current playlist object.
	 * 	
	 * @return current playlist object.
	 */

	static Playlist getCurrentPlaylist() {

		return Audio492284_PlaylistManager.currentPlaylist;
	}

	/**
	 * 	Tests for the EXPANDING Playlist Manager status.
	 * 	
	 * @param context the context of the calling Activity, for getting the 
	 * 	SharedPreferences.
	 * @return true or false.
	 */

	static boolean isExpanding(ContextWrapper context) {

		return (Audio492284_PlaylistManager.getStatus(context) == 
				PlaylistStatus.EXPANDING);
	}

	/**
	 * 	Tests for the LOADING or EXPANDING Playlist Manager status.
	 * 	
	 * @param context the context of the calling Activity, for getting the 
	 * 	SharedPreferences.
	 * @return true or false.
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = 
				Audio492284_PlaylistManager.getStatus(context);

		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * 	Tests for the SAVING or EXPANDING Playlist Manager status.
	 * 	
	 * @param context the context of the calling Activity, for getting the 
	 * 	SharedPreferences.
	 * @return true or false.
	 */

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = 
				Audio492284_PlaylistManager.getStatus(context);

		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * 	Set up a new loader object for the specified playlist.
	 * 	
	 * @param filename the file name of the playlist.
	 * @param duration the maximum age (in milliseconds) of the loaded
	 * 	playlist; zero or less disables the check.
	 * @return a new Playlist object if successful or null if not.
	 */

	private Playlist loadPlaylist (String filename, long duration) {

		// Returns null on cancellation, loader failure, a stale file or an I/O error. Only the
		// last three change the status; a cancel leaves it at LOADING, which the caller set.
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long start = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: start 10,000 and timestamp 4,000 give an age of 6,000, which is
					// accepted with a duration of 86,400,000. A timestamp later than start gives a
					// negative age, which is rejected whenever duration is greater than 0.
					long age = start - loader.timestamp;

					// If the duration is zero, ignore the age of the playlist.
					// If the duration is greater than zero, check the age of
					// the playlist.

					if (!(duration > 0) || 
							(age >= 0 && age <= duration)) {

						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						// This notification happens before onHandleIntent() stores the playlist
						// and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {

						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {

					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {

				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {

				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * 	Set up a new loader object and attempt to save the playlist to a
	 * 	file.
	 * 	
	 * @param playlist a playlist object.
	 * @param filename the file name to which to save the playlist.
	 */

	private void savePlaylist (Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if (playlist == null || filename == null || "".equals(filename)) { 

			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {

			// SAVING has to be set before the save starts, because onDestroy() checks for it to
			// leave the loader running.
			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null != (loader)) {

				try {

					loader.save(this, filename);

					// SAVED is set only when save() returns without throwing.
					this.setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();

					intent.setAction(
							"net.fenrito.dev.masterkicauburungjalak." +
									"Audio492284.PlaylistManager." +
									"broadcast.PLAYLIST_SAVED");

					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(
							"net.fenrito.dev.masterkicauburungjalak." +
									"PlaylistManager.extra.FILENAME",
									filename);

					this.broadcastManager.sendBroadcast(intent);

				}
				catch (IOException e) { 

					e.printStackTrace();

					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * 	Store the status in the field and in the Shared Preferences, where
	 * 	activities can read it.
	 * 	
	 * @param status the new status of the Playlist Manager
	 */

	private void setStatus(PlaylistStatus status) {

		// The field is updated first for onDestroy() and the error broadcasts. commit() is
		// synchronous, so the new value can be read from the preferences as soon as it returns.
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(
				"net.fenrito.dev.masterkicauburungjalak.Audio492284." +
					"PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}

	/**
	 * 	Override lifecycle handler so that the local broadcast manager's
	 * 	instance can be created.
	 */

	@Override
	public void onCreate() {

		super.onCreate();

		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * 	Clean up the Playlist Manager and prepare it for destruction.
	 *	A running loader is stopped unless the playlist is being saved;
	 *	a running expander is always cancelled.
	 */

	@Override
	public void onDestroy() {

		// Don't interrupt the loader while it is saving.

		if (this.status != PlaylistStatus.SAVING) {

			// If the loader exists and is busy, then stop it.

			if (this.loader != null && 
					(this.loader.isLoading() || this.loader.isSaving())) {

				// Setting the state to CANCELLED is how a load is halted here, matching the way
				// onStartCommand() stops it.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (this.expander != null && 
				(this.expander.isRunning() || this.expander.isPending())) {

			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * 	Handle intents passed to the Playlist Manager.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			// Intent for loading a playlist. Save the loaded playlist 
			// in the current playlist object and broadcast the result.
			// If the user cancels or the file name is missing, broadcast
			// an error message.

			if (("net.fenrito.dev.masterkicauburungjalak." +
					"Audio492284.PlaylistManager.action.LOAD").equals(action)) {

				// LOADING is set even when the filename turns out to be missing, so a failed
				// request still passes through this state.
				this.setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						"net.fenrito.dev.masterkicauburungjalak." +
								"PlaylistManager.extra.FILENAME");

				// Falls back to 24 hours when the extra is absent. createLoadIntent() always
				// passes 0 instead.
				final long duration = intent.getLongExtra(
						"net.fenrito.dev.masterkicauburungjalak." +
								"PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);	// 24 hours in milliseconds

				if (filename != null && !"".equals(filename)) {

					final Playlist playlist = loadPlaylist(
							filename, duration);

					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was returned.
					if (this.cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {

						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null) {

						if (playlist != null) {

							final Intent intentToSend = new Intent();

							intentToSend.setAction(
									"net.fenrito.dev.masterkicauburungjalak." +
											"Audio492284.PlaylistManager." +
											"broadcast.PLAYLIST_LOADED");
							intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist() see the new playlist.
							Audio492284_PlaylistManager.currentPlaylist = 
									playlist;

							intentToSend.putExtra(
									"net.fenrito.dev.masterkicauburungjalak." +
											"PlaylistManager.extra.FILENAME",
											filename);
							intentToSend.putExtra(
									"net.fenrito.dev.masterkicauburungjalak." +
											"PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);

							this.broadcastManager.sendBroadcast(intentToSend);
						}
					}
					else {

						final Intent intentToSend = new Intent();

						intentToSend.setAction(
								"net.fenrito.dev.masterkicauburungjalak." +
										"Audio492284.PlaylistManager." +
										"broadcast.PLAYLIST_NOT_LOADED");
						intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader itself was cancelled.
						intentToSend.putExtra(
								"net.fenrito.dev.masterkicauburungjalak." +
										"PlaylistManager.extra.STATUS",
										this.status.name());
						intentToSend.putExtra(
								"net.fenrito.dev.masterkicauburungjalak." +
										"PlaylistManager.extra.FILENAME",
										filename);

						this.broadcastManager.sendBroadcast(intentToSend);
					}
				}
				else {

					// Reached for a null or empty filename.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}

			}

			// Intent for cancelling a playlist load or expansion 
			// operation. If this action is received, it should
			// be picked up by onStartCommand(). So there is 
			// nothing to do here.

			else if (("net.fenrito.dev.masterkicauburungjalak." +
					"Audio492284.PlaylistManager.action.CANCEL").equals(action)) {
			}	

			// Intent for expanding the current playlist with the tracks
			// in the given resource arrays, then (optionally) saving it.
			// Broadcast error or success messages depending on the
			// outcome.

			else if (("net.fenrito.dev.masterkicauburungjalak." +
					"Audio492284.PlaylistManager.action.EXPAND").equals(action)) {

				this.setStatus(PlaylistStatus.EXPANDING);

				// Expansion always starts from the playlist held in the static field.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {

					// The id and the unexpanded playlist are kept because the playlist variable is
					// replaced by the expanded copy below.
					final String id = playlist.id;
					final Playlist original = playlist;

					// All four resource ids must be supplied. Each defaults to 0, which is not a
					// valid resource id, and getStringArray() throws Resources.NotFoundException
					// for it.
					final int filesRes = intent.getIntExtra(
							"net.fenrito.dev.masterkicauburungjalak." +
									"PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra(
							"net.fenrito.dev.masterkicauburungjalak." +
									"PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRes = intent.getIntExtra(
							"net.fenrito.dev.masterkicauburungjalak." +
									"PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesRes = intent.getIntExtra(
							"net.fenrito.dev.masterkicauburungjalak." +
									"PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"net.fenrito.dev.masterkicauburungjalak." +
									"PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename with the flag set still
					// saves, and savePlaylist() then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && 
							intent.getBooleanExtra(
									"net.fenrito.dev.masterkicauburungjalak." +
											"PlaylistManager." +
											"extra.SAVE_AFTER_EXPANDING", 
											false);

					// This flag is set from the main thread by onStartCommand().
					if (this.cancelled) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						playlist = null;
						// An expander left from an earlier, cancelled request is not reported
						// again below.
						this.expander = null;
					}
					else if (playlist != null) {

						final Resources res = this.getResources();

						if (res != null) {

							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);

							if (this.expander != null) {

								String[] filesArray = res.getStringArray(filesRes);
								String[] titlesArray = res.getStringArray(titlesRes);
								String[] descriptionsArray = res.getStringArray(descriptionsRes);
								String[] typesArray = res.getStringArray(typesRes);

								// These fields are copied over because the expander's constructor
								// takes only the id and title.
								this.expander.path = playlist.folder;
								this.expander.source = playlist.source;
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.repeatMode = playlist.repeatMode;

								playlist = this.expander.addTracks(
										filesArray, 
										titlesArray, 
										descriptionsArray, 
										typesArray).build();
							}
						}
						else {

							playlist = null;
						}
					}
					else {

						playlist = null;
					}

					// Cancellation is checked before the result, as in the LOAD branch.
					if (this.expander != null && this.expander.isCancelled()) {

						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, id);
					}
					else if (playlist != null) {

						this.setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {

							final Intent intentToSend = new Intent();

							intentToSend.setAction(
									"net.fenrito.dev.masterkicauburungjalak." +
											"Audio492284.PlaylistManager." +
											"broadcast.PLAYLIST_EXPANDED");
							intentToSend.addCategory(Intent.CATEGORY_DEFAULT);

							Audio492284_PlaylistManager.currentPlaylist = 
									playlist;

							intentToSend.putExtra(
									"net.fenrito.dev.masterkicauburungjalak." +
											"PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);

							this.broadcastManager.sendBroadcast(intentToSend);
						}

						// Saving happens after the EXPANDED broadcast, so the final status becomes
						// SAVED or ERROR_SAVING.
						if (save) {

							this.savePlaylist(playlist, filename);
						}
					}
					// A request cancelled before it began was reported above.
					else if (!this.cancelled) {

						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, id);
					}
				}
				else {

					// There is no current playlist to expand.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}

			// Intent for saving the current playlist to the given file.

			else if (("net.fenrito.dev.masterkicauburungjalak." +
					"Audio492284.PlaylistManager.action.SAVE").equals(action)) {

				this.setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(
						"net.fenrito.dev.masterkicauburungjalak." +
								"PlaylistManager.extra.FILENAME");

				// A null current playlist results in ERROR_SAVING.
				this.savePlaylist(Audio492284_PlaylistManager.currentPlaylist, filename);
			}
		}
	}

	/**
	 * 	Intercept the Playlist Manager's onStartCommand() so that the
	 * 	activity can cancel any loads or expansions in progress and then
	 * 	stop the service.
	 * 
	 * @param intent the intent we're handling
	 * @param flags an integer value that describes how the Service has been
	 * 	started.
	 * @param startId the request ID to start.
	 * @return The value returned from the superclass' onStartCommand().
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If an intent with the cancel action is received by the Service,
		// mark it as cancelled, stop the loader and/or expander, then 
		// stop the Service.

		if (intent != null) {

			String action = intent.getAction();

			// CANCEL is handled here because onHandleIntent() would only see it after the running
			// request has finished.
			if ("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.action.CANCEL".equals(action)) {

				this.cancelled = true;

				if (this.loader != null) {

					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.expander != null) {

					this.expander.cancel();
				}

				// Stopping the service leads to onDestroy(), which cancels any expander that is
				// still busy.
				this.stopSelf();
			}
		}

		// The superclass still queues the intent, including CANCEL, which onHandleIntent() then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
