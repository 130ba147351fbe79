/*
 * Shows one audio playlist as a list with player controls, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The track list either comes from
 * the playlist manager service or is built straight from resource arrays. When it comes from the
 * manager, load, expand and save requests go out as service intents, and the results come back as
 * local broadcasts that replace the playlist field. Playback changes arrive as
 * AudioServiceReceiver broadcasts and update the seek bar, title, buttons and blinking time label.
 * onStart binds the services and registers the receivers, and onStop unbinds and unregisters them,
 * so playlist, audioService and cacheService are shared state that may be null between those
 * calls. Context-menu actions lead into the permission flow for ringtone, notification and alarm
 * sounds, into cache actions, or into the managed progress and track-info dialogs.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that lists the tracks of this audio playlist and controls their playback
 */
public class Audio492281 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemLongClickListener {
	/**
	 * 24 * 60 * 60 * 1000 gives 86,400,000 ms. onCreate and onRestart pass this to loadPlaylist as
	 * the maximum age of the saved playlist file; onCreate passes 0 instead when the info dialog
	 * was showing before recreation.
	 */
	private final static long REFRESH_INTERVAL_MILLISECS = 24 * 60 * 60 * 1000L; // Refresh every day

	/**
	 * Request code for startActivityForResult on the system write-settings screen, checked again
	 * in onActivityResult; it is kept apart from the permission codes below.
	 */
	private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * Codes 1 to 3 are both the runtime-permission request codes and the kind stored in
	 * pendingPermissionCode; handleSaveRequest and onRequestPermissionsResult each map them to one
	 * RingtoneManager type.
	 */
	private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_CODE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_CODE_PERMISSION_ALARM = 3;
	/**
	 * Marks that no ringtone, notification or alarm save is waiting; every handled or cancelled
	 * request puts pendingPermissionCode back to this and pendingTrackIndex back to -1.
	 */
	private static final int REQUEST_CODE_PERMISSION_NONE = -1;

	/**
	 * Used as menu group ids, while the item id carries the track position; onContextItemSelected
	 * switches on the group id, so these values must stay distinct from the MENU_GROUP values
	 * below.
	 */
	private static final int MENU_CTX_DOWNLOAD = 11;
	private static final int MENU_CTX_RETRY = 12;
	private static final int MENU_CTX_CANCEL = 13;
	private static final int MENU_CTX_PLAY_CACHED = 14;
	private static final int MENU_CTX_STREAM = 15;
	private static final int MENU_CTX_PAUSE = 16;
	private static final int MENU_CTX_STOP = 17;
	private static final int MENU_CTX_SET_PRIORITY = 18;
	private static final int MENU_CTX_DELETE = 19;

	/**
	 * Group ids for the sharing, sound-setting and info entries, tested in the same switch as the
	 * MENU_CTX values above.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Ids for the managed showDialog/onCreateDialog/onPrepareDialog dialogs; preparing
	 * DIALOG_PROGRESS is what starts a metadata fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean defaultEnabled = true;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * Stays -1 until onCreate fills it from DefaultTextProvider; the share actions use it for
	 * their fallback text.
	 */
	int defaultTextId = -1;
	/**
	 * Together with pendingTrackIndex, this holds one sound-setting request across the confirm
	 * dialog, the settings screen and the permission callback, which read these fields instead of
	 * arguments.
	 */
	private int pendingPermissionCode = REQUEST_CODE_PERMISSION_NONE;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Brings each playlist track's cache entry in line with the files on disk and with the player.
	 * It clears or sets the kept flag, resets unkept DOWNLOADED entries to READY, starts queued
	 * automatic downloads, marks stale PLAYING or STREAMING entries STOPPED, and marks the current
	 * track PLAYING, STREAMING or PAUSED. The activity field must be set before execute, as
	 * cacheConnection does. The Boolean result tells onPostExecute whether the list needs
	 * redrawing.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
		/*package*/ Audio492281 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without both a playlist and a bound cache service, the background pass does nothing
			// and returns false.
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both policy flags are read once per run, so every track in the pass sees the
				// same setting.
				boolean externalCacheEnabled = CachePolicy.isExternalCacheEnabled();
				boolean needAutoCache = CachePolicy.isAutoDownloadEnabled();
				// With the player bound, the pass also reconciles play states; the else branch
				// below handles only the kept and downloaded flags.
				if (activity.audioService != null) {
					// When the service holds a different playlist, the current item becomes
					// AudioItem.empty(). The later checks pair playing with playingThisPlaylist,
					// so no track of this list is treated as current.
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// Get the currently playing item, if any
					AudioItem playingItem =
						playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Update all files that are in the playlist
					int trackCount = activity.playlist.size();
					// Checking isCancelled on each step lets onStop's cancel(true) end a long pass
					// early.
					for (int trackNum = 0; trackNum < trackCount && !isCancelled(); trackNum++) {
						AudioItem audioItem = activity.playlist.getItem(trackNum);
						if (audioItem != null) {
							// Cache entries are keyed by the track URI, the same key used by every
							// cache call in this activity.
							String key = audioItem.uri;
							boolean playing = audioItem.isSameTrack(playingItem);
							if (activity.cacheService.hasItem(key)) {
								// File is in the cache--update the state
								CacheItem item = activity.cacheService.getItem(key);
								if (item.downloaded) {
									// A kept file stays kept only while the external cache is
									// enabled and its cache file still exists on disk. Otherwise
									// the keep flag is cleared.
									boolean keep = externalCacheEnabled && activity.isCachedFileAvailable(item.fileName);
									if (!keep) {
										activity.cacheService.setDownloaded(key, false);
										// Any change makes onPostExecute redraw the whole list.
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									// Currently downloaded and not kept--keep from now on or reset
									boolean save = externalCacheEnabled && activity.isCachedFileAvailable(item.fileName);
									// A plain DOWNLOADED entry is promoted to kept when the cache
									// is enabled with the file present. Otherwise it is reset to
									// READY, so it no longer shows as downloaded.
									if (save) {
										activity.cacheService.setDownloaded(key, true);
									} else {
										activity.cacheService.setState(key, CacheItem.CacheState.READY);
									}
									// Both outcomes change the entry's state, so the flag is set
									// either way.
									changed = true;
								}

								CacheItem.CacheState state = item.state;
								// Automatic downloads start only for QUEUED entries while the
								// policy allows it; live streams and tracks that cannot be cached
								// are skipped, and starting a download does not count as a change.
								if (needAutoCache && state == CacheItem.CacheState.QUEUED) {
									// Queued for automatic caching--start the download
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!playingThisPlaylist || !playing)) {
									// This was possibly playing before but it's no longer playing
									activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state is set even when it had no cache entry
							// yet; a player that is neither playing nor paused leaves the state as
							// it is.
							if (playingThisPlaylist && playing) {
								// This is the track that's currently playing
								if (activity.audioService.isPlaying()) {
									// A streamed track is marked STREAMING and a local or cached
									// one PLAYING, which lets the list show the two differently.
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Update all files that are in the playlist
					int trackCount = activity.playlist.size();
					// Without the player, only the kept and downloaded flags are reconciled;
					// PLAYING and STREAMING states stay as they are until a pass runs with the
					// player bound.
					for (int trackNum = 0; trackNum < trackCount && !isCancelled(); trackNum++) {
						AudioItem audioItem = activity.playlist.getItem(trackNum);
						if (audioItem != null) {
							String key = audioItem.uri;
							if (activity.cacheService.hasItem(key)) {
								// File is in the cache--update the state
								CacheItem item = activity.cacheService.getItem(key);
								if (item.downloaded) {
									boolean keep = externalCacheEnabled && activity.isCachedFileAvailable(item.fileName);
									if (!keep) {
										activity.cacheService.setDownloaded(key, false);
										changed = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean save = externalCacheEnabled && activity.isCachedFileAvailable(item.fileName);
									if (save) {
										activity.cacheService.setDownloaded(key, true);
										changed = true;
									} else {
										activity.cacheService.setState(key, CacheItem.CacheState.READY);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// Boxed so that onPostExecute can cast the Object result back; it is false when
			// nothing changed or the pass could not run.
			return Boolean.valueOf(changed);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * One task per cache connection; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position. trackInfoDialog lets updateTrackInfoViews refill the dialog later.
	 */
	private View trackInfoView;
	private Dialog trackInfoDialog;
	
	/*package*/ int trackInfoScrollY;
	/*package*/ String trackInfoTitle;
	/*package*/ String trackInfoAlbum;
	/*package*/ String trackInfoArtist;
	/*package*/ String trackInfoYear;
	/*package*/ String trackInfoShoutcast;
	/*package*/ String trackInfoDescription;
	
	/*package*/ AudioItem pendingItem;
	/*package*/ InfoLoaderTask pendingTask;
	/*package*/ volatile String lastBadHtml;
	/**
	 * Mirrors the last text given to setTrackTitle, even when no view was found; it is compared
	 * with the no_track string to decide whether a new title may replace it.
	 */
	private String statusText;
	
	/**
	 * The receivers are registered in onStart and unregistered and nulled in onStop; the null
	 * checks stop a second registration.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * playlistExpandable chooses between asking the manager for the list and building it from
	 * resources, and it also controls saving in onStop and reloading in onRestart. autoPlayPending
	 * asks for the first track to play once both the service and the playlist exist.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * When a refresh starts before the options menu exists, refreshInProgress remembers it and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshInProgress;

	/*package*/ boolean showingTrackInfo;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set when the framework asks for a retained instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * bindRequested covers the gap between bindService and onServiceConnected, so onStart does not
	 * bind twice; onStop unbinds when either flag is set.
	 */
	private boolean cacheBound;
	private boolean serviceBound;
	private LocalBroadcastManager broadcastManager; // For local broadcasts

	/**
	 * Both colors start the same and are replaced in applyThemeColors by the toolbar theme's
	 * primary and secondary text colors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

   	/**
   	 * Both service references stay null until their connections report in; onDestroy drops
   	 * audioService.
   	 */
   	private AudioCacheService cacheService;
   	private AudioService audioService;
   	/**
   	 * The playlist on screen; it is replaced on PLAYLIST_LOADED or PLAYLIST_EXPANDED, or built
   	 * from resources in onCreate.
   	 */
   	private Playlist playlist;
   	private ConnectionHelper playlistLoader;
   	private boolean bindRequested;
   	/**
   	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
   	 * queueing behind it.
   	 */
   	private Toast toast;
   	
   	/**
   	 * The view fields are looked up lazily; onStop nulls seekBar and trackTitleView so the next
   	 * use finds them again.
   	 */
   	private SeekBar seekBar;
   	private TextView currentTimeView;
   	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These flags decide which sound-setting and share entries the context menu offers and whether
	 * their handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	private int toolbarColor;
	private boolean blinkVisible;

	/**
	 * Created on the thread that builds the activity, the UI thread, so posted runnables run after
	 * the current UI work.
	 */
	private final Handler handler = new Handler();

	/**
	 * Holds the display rotation read in onCreate; -1 means it was not read.
	 */
	private int displayRotation = -1;

	/**
	 * Read from the launch intent's "AutoPlayTrack" extra; -1 means none. refreshPlaylistAdapter
	 * or onServiceConnected uses it once and then resets it.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * On connection it refreshes the controls, then reconciles playlists. A non-empty service
	 * playlist that matches this one is adopted as is, keeping the service's current index and
	 * state. An empty or missing one is replaced by this activity's list. A non-empty playlist
	 * that does not match is left alone. Pending auto-play then starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the
			// AudioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			updateSeekAndControls();

			// A paused track of this playlist shows a steady time label instead of a blinking one.
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					stopBlink();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist tempPlaylist = audioService.getPlaylist();
				if ((tempPlaylist != null) && (tempPlaylist.size() != 0)) {
					if (playlist.matches(tempPlaylist)) {
						// Playlists are the same--just update selection
						playlist = tempPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						// recyclerView is set in onCreate, before onStart can bind.
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(tempPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}

				// An explicit track index wins over the plain auto-play request. Both are cleared,
				// so a launch with AutoPlayTrack=3 plays index 3 once and later reconnects do not
				// replay it.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators follow the saved modes in preferences rather than the service's own.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// selectFile is called before mergeAndDelete, and the sync task starts only after both
			// have returned.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio492281_cache.dat");
			// The tracks' cache states are brought in line with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio492281.this;
			// execute runs doInBackground on a worker thread and onPostExecute back on the UI
			// thread.
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each tick flips blinkVisible, so the time label alternates between shown and hidden while
	 * the player is stopped, preparing or playing.
	 */
	private BlinkHelper blinker = new BlinkHelper(
		new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Reposts itself every 1000 ms while the service reports playing, so the loop ends on its own
	 * when playback stops or pauses. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" and leaves out missing parts. Example: title "Song",
	 * artist "Band", no album, year "Y" gives "Song (Band, Y)". A remote track gets a space and
	 * its URI appended. An empty title falls back to the URI alone. The text is then wrapped in
	 * the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
	
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";
					if (hasArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (hasAlbum) {
							nowPlayingText = nowPlayingText + ", " + album;
						}
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText = nowPlayingText + ")";
				} else {
					nowPlayingText = title;
				}

				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				// No displayable title--use the URI
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Without storage permission, the user either sees a rationale dialog that leads to the
	 * request or gets the request at once; the answer arrives in onRequestPermissionsResult, which
	 * reads the pending fields stored here. With the permission already granted, the sound is set
	 * at once.
	 */
	private void handleSaveRequest(int requestCode, int trackIndex) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Must ask for permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Must have already asked once and the user refused to allow it
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE: {
									// The request code is read from pendingPermissionCode when the
									// button is pressed, which is the value stored on entry.
									ActivityCompat.requestPermissions(Audio492281.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionCode);
									break;
								}
								case Dialog.BUTTON_NEGATIVE:
								default: {
									// Cancel
									pendingPermissionCode = REQUEST_CODE_PERMISSION_NONE;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
						
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancel
							pendingPermissionCode = REQUEST_CODE_PERMISSION_NONE;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				// Have not yet asked
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		} else {
			// OK to go ahead
			switch (requestCode) {
				case REQUEST_CODE_PERMISSION_RINGTONE: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_PERMISSION_NOTIFICATION: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_PERMISSION_ALARM: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			
			// This request has been handled
			pendingPermissionCode = REQUEST_CODE_PERMISSION_NONE;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
	 * PlaylistManagerReceiver handles; refreshInterval is the oldest saved file it may reuse.
	 */
	private void loadPlaylist(long refreshInterval) {
	    Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.action.LOAD",
	    	null, this, Audio492281_PlaylistManager.class);
	    intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME",
	    	"Audio492281_playlist.json");
	    intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    	refreshInterval);
		startService(intent);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}
	
	/*package*/ void showTrackInfo(final AudioItem item, final DialogResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_PROGRESS);
						
						// DialogResult.empty() is compared by reference, so only that shared
						// instance counts as no result.
						if (result != null && result != DialogResult.empty()) {
							String separator = System.getProperty("line.separator");
							if (result.getSongTitle().length() > 0) {
								trackInfoTitle = item.title + separator + separator + result.getSongTitle();
							} else {
								trackInfoTitle = item.title;
							}
	
							StringBuilder sb = new StringBuilder();
							// A non-zero status counts as online.
							sb.append(getString(result.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
		
							sb.append(getString(R.string.metadata_current_listeners,
								Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator);
							sb.append(getString(R.string.metadata_peak_listeners,
								Integer.valueOf(result.peakListeners))).append(separator);
							sb.append(getString(R.string.metadata_max_listeners,
								Integer.valueOf(result.maxListeners))).append(separator);
							sb.append(getString(R.string.metadata_bitrate,
								Integer.valueOf(result.bitrate)));
							
							trackInfoShoutcast = sb.toString();
						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						
						// Artist, album and year are blanked, so onPrepareDialog hides those rows
						// and shows only the title, statistics and description.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewBadHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * The first step of the track-info callbacks, which show the info dialog themselves: the
	 * fetch is over, so it is no longer cancelled or saved.
	 */
	/*package*/ void clearTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Refills an info dialog that already exists from the trackInfo fields; onPrepareDialog fills
	 * it only while it is meant to be showing.
	 */
	/*package*/ void updateTrackInfoViews() {
		if (trackInfoDialog != null) {
			onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
		}
	}

	/*package*/ void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * SEQUENTIAL gets the shuffle icon in the inactive color and SHUFFLE the active color on the
	 * current icon. Any other mode gets the inactive look and returns before the shared color
	 * line.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The mode goes to both the activity's playlist and the service's. After the activity list is
	 * shuffled, the service list is shuffled only when its order differs, so one shuffle is not
	 * undone by a second. The mode is then stored as "PLAYLIST_MODE", which getShuffleMode reads
	 * back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			// Sync this mode to the playlist and reshuffle if requested 
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist tempPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (tempPlaylist != null) {
			// Sync this mode to the audio service and reshuffle if requested
			tempPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service playlist only if it differs from this one
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !tempPlaylist.hasSameOrder(playlist);
				}
				if (shuffle) {
					tempPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);
		
		// Save the state in shared preferences
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a following getShuffleMode already sees the new
				// value.
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the active color applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies the mode to the service and to the playlist, updates the icon, and stores it as
	 * "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		
		// Save the state in shared preferences
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Pause shows only while the service is playing this playlist, and exactly one of the two
		// buttons is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isNewBadHtml(String html) {
		// A null string gives false; any other string gives true unless it equals lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	// True if the cached file with this name exists
	private boolean isCachedFileAvailable(String fileName) {
		// fileName is used as a filesystem path; an unbound cache service, a null name or an empty
		// name gives false without touching the disk.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(fileName).exists();
	}

	/**
	 * Asks the user to open the system write-settings page for this package. The pending fields
	 * carry the request to onActivityResult, which continues with handleSaveRequest once the
	 * permission holds.
	 */
	private void handleWriteSettingsRequest(int requestCode, int trackIndex) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.fenrito.dev.masterkicauburungjalak"));
							startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
							break;
						}
						case Dialog.BUTTON_NEGATIVE:
						default: {
							pendingPermissionCode = REQUEST_CODE_PERMISSION_NONE;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
				
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingPermissionCode = REQUEST_CODE_PERMISSION_NONE;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/*package*/ final void showToast(String message) {
		// Null or empty messages are ignored.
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

	// Sync the track selection and player state of a newly loaded playlist with the audio service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new list is handed over as is. When the service list is
		// not the activity's current playlist and does not match the new one, the method returns
		// and the service keeps its list. Otherwise the service's current index is kept when its
		// item is the item being played; if not, the item is looked up in the new list, first as
		// an item and then by URI. Example: a track played at index 4 and now found at index 2
		// becomes index 2. The player state is copied in either case.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// The item selected in the service playlist may differ--find it by item or URI
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * -1 means the active color comes from the toolbar theme's primary text color; any other value
	 * is used as the color itself. The inactive color is derived from the theme's secondary text
	 * color, and both are applied to the controls and indicators.
	 */
	private void applyThemeColors(int themeStyleId) {
		if (themeStyleId == -1) {
			int paletteThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (paletteThemeID != 0) {
				int defaultColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, paletteThemeID));
				activeColor = defaultColor;
			}
		} else {
			activeColor = themeStyleId;
		}
		inactiveColor = activeColor;

		int themeResID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResID != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeResID), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and telephony present for a ringtone. The sound itself is set by SetRingtoneService
	 * in the background.
	 */
	private void setAsRingtone(int trackNum, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An out-of-range index gives null here and leads to the could-not-get-item toast.
				AudioItem audioItem = playlist.isValidIndex(trackNum) ? playlist.getItem(trackNum) : null;

				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
					} else {
						// Only the phone ringtone needs telephony; notification and alarm sounds
						// can be set without it.
						if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Start a service to set the ringtone in the background
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage is not mounted
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}
	
	/**
	 * The current index is set first, so the list shows the choice even when no service is bound.
	 * With an item and a service, the playlist is handed over and a PLAY intent carrying the index
	 * starts the service. When not yet bound, it binds and lets onServiceConnected refresh the
	 * controls; otherwise it refreshes them now.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// Start a new track by click
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// Bind to service
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekAndControls();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	/**
	 * Builds "audio_event" from the lowercased prefix.
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for the toasts; any other type throws
	 * IllegalArgumentException, and setAsRingtone is only called with these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		
		return getString(resId);
	}

	private void setTrackTitle(String s) {
		// The text is stored even when the view is missing, so onSaveInstanceState can still save
		// it.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * The base playlist is built with the saved modes and handed to the manager through the static
	 * setLoadedPlaylist before the EXPAND intent goes out. The intent names the resource arrays to
	 * expand and asks for the result to be saved. The spinner stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
	    Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.action.EXPAND",
	    	null, getApplicationContext(), Audio492281_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio492281/playlist_926435_341420_492281";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio492281_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492281_track_files);
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492281_track_titles);
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492281_track_descriptions);
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492281_track_types);
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", "Audio492281_playlist.json");
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
	 * the saved "listIndex". Auto-play starts only when the service is stopped, or paused on
	 * another playlist, so a track of this list already loaded in the service is not restarted.
	 * Without a playlist or a service, auto-play waits for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new AudioListAdapter(
					this, // Context
					this, // OnItemClickListener
					this, // OnItemLongClickListener
					playlist,
					R.layout.audio_list_row_audio492281)
			);
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved index position
	    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
	    if (pref != null) {
	    	int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
	    }
	    
	    // Do auto-play if requested
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameAsService = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrackAt(autoPlayTrackIndex);
				}
				// The explicit index is used once even when playback did not start.
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean sameAsService = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}
		
	/**
	 * Modes live in this named file, while list position and player state go to the activity's own
	 * getPreferences file.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("net.fenrito.dev.masterkicauburungjalak.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode repeatMode = null;
		if (preferences != null) {
			// Defaults to OFF; a stored string that is not a RepeatMode constant makes valueOf
			// throw IllegalArgumentException. The fallback chain below is reached only when no
			// preferences object is returned.
			repeatMode =
				Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (preferences != null) {
			// Defaults to SEQUENTIAL; a stored string that is not a ShuffleMode constant makes
			// valueOf throw IllegalArgumentException.
			shuffleMode =
				Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, for refreshPlaylistAdapter to scroll
	 * back to; for example, a list whose first whole row is 7 stores 7. The player state and
	 * current index are stored with it.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// Most UI updates are gated on this: the service must be bound and must hold a playlist
		// that matches the one shown here.
		return ((audioService != null) &&
			(playlist != null) &&
			playlist.matches(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings() {
		// Before Android M the write-settings permission was granted at install, so true is
		// returned without a check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean hasTelephony() {
		// Counts as telephony when no TelephonyManager is returned; otherwise a phone type of
		// PHONE_TYPE_NONE means none.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return hasTelephony;
	}
	
	private void showRefreshProgress() {
		// With the menu ready, the refresh item is replaced by a spinner; without it, the request
		// is remembered for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshInProgress = false;
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
		} else {
			refreshInProgress = true;
		}
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		refreshInProgress = false;
	}

	/**
	 * When the service is playing this playlist, the bar is enabled and, once the track is
	 * prepared, sized to the duration in milliseconds, so progress values are positions in
	 * milliseconds. Otherwise the bar is disabled and reset, the labels show "0:00", the title
	 * shows no_track, the time label blinks, and the list is redrawn.
	 */
	private void updateSeekAndControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
            	if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// An existing title is replaced only when no title view is cached yet or the
					// status is empty or no_track, so a shown title or error text stays.
					if (trackTitleView == null || statusText == null
	                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
	            	int position = audioService.getCurrentPosition();
	            	String currentTimeText;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTimeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
					
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// The one-second progress loop is started only while playing.
					if (audioService.isPlaying()) {
			    		seekBar.postDelayed(progressUpdater, 1000L);
			    	}
            	} else {
            		seekBar.setProgress(0);
            	}

				// Only drags by the user seek, and only while the service holds this playlist; the
				// time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    		@Override
		    		public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		    			if (fromUser && audioService != null) {
		    				if (isPlayingCurrentPlaylist()) {
		    					audioService.seekTo(progress);
		    				}
		    				setCurrentTimeText(TimeFormatter.format(progress));
		    			}
		    		}
		    		
		    		@Override
		    		public final void onStartTrackingTouch(SeekBar bar) {
					}
					
		    		@Override
		    		public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayButtons(audioService.isPlaying());
				return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

			updatePlayButtons(false);
        	setCurrentTimeText("0:00");
        	setTotalTimeText("0:00");
        	setTrackTitle(getString(R.string.no_track));
        	startBlink();
        	
			// Refresh the list so the icon of the current track is up to date
			RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
        }
	}

	private void savePlaylist() {
	    Intent saveIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.action.SAVE",
	    	null, this, Audio492281_PlaylistManager.class);
	    saveIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME",
	    	"Audio492281_playlist.json");
	    Audio492281_PlaylistManager.setLoadedPlaylist(playlist);
	    startService(saveIntent);
	}

	private void startBlink() {
		// Needs the time view to be cached already; otherwise nothing blinks.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.start();
			// Make the view visible initially, as the timer will not fire immediately
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The label is left visible, whichever blink tick came last.
	 */
	private void stopBlink() {
		blinker.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** 
	 * Handle a tap on a list item
	 * 
	 * @param position Zero-based position of the item that was tapped
	 */
	@Override
	public final void onItemClick(int position) {
		// RecyclerView.NO_POSITION is -1, so a tap on a row being removed is ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAudioEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
	
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
	
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}

			// The cache entries of a remote track are offered only where their handlers would
			// act, as its cache state and the player show.
			if (audioItem != null && audioItem.isRemote() && cacheService != null) {
				CacheItem entry = cacheService.getItem(audioItem.uri);
				boolean cached = cacheService.isCached(audioItem.uri);
				// QUEUED or DOWNLOADING counts as loading. The track counts as current only when
				// the service holds this playlist, this position is its current index, and it is
				// playing or paused.
				boolean loading = entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING;
				boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)
					&& (audioService.isPlaying() || audioService.isPaused());
				// Download is offered for a cacheable, non-live track that is neither cached nor
				// loading, and Retry is added only after an ERROR or CANCELLED attempt.
				if (CachePolicy.canDownload() && audioItem.isCacheable() && !audioItem.source.isLiveStream() && !cached && !loading) {
					menu.add(MENU_CTX_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					if (entry.state == CacheItem.CacheState.ERROR || entry.state == CacheItem.CacheState.CANCELLED) {
						menu.add(MENU_CTX_RETRY, position, 0, R.string.audio_context_menu_retry);
					}
				}
				if (loading) {
					menu.add(MENU_CTX_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
				}
				// Exactly one of play-cached or stream is offered, chosen by whether the file is
				// cached.
				menu.add(cached ? MENU_CTX_PLAY_CACHED : MENU_CTX_STREAM, position, 0, cached ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_stream);
				if (current && audioService.isPlaying()) {
					menu.add(MENU_CTX_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				if (current) {
					menu.add(MENU_CTX_STOP, position, 0, R.string.audio_context_menu_stop);
				}
				// Rewind is offered for the current track or for any track with saved progress.
				if (audioService != null && (current || entry.progress > 0)) {
					menu.add(MENU_CTX_SET_PRIORITY, position, 0, R.string.audio_context_menu_rewind);
				}
				if (cached && CachePolicy.canDownload()) {
					menu.add(MENU_CTX_DELETE, position, 0, R.string.audio_context_menu_delete_cached);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Analytics reports this activity under its localized title.
		return getString(R.string.Audio492281_activity_title);
	}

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
		// The parent activity class names come from a string-array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// If we were trying to save a file, proceed now
				if (pendingPermissionCode != REQUEST_CODE_PERMISSION_NONE &&
					pendingTrackIndex != -1) {
					handleSaveRequest(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = REQUEST_CODE_PERMISSION_NONE;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
					startService(playIntent);

			        getAudioEventName();
			        getActivityTitleForAnalytics();
				}
				break;
			}
		
			case R.id.pause: {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
		
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
		
			case R.id.prev: {
				if (isPlayingCurrentPlaylist()) {
					Intent advanceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(advanceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		
			case R.id.next: {
				if (isPlayingCurrentPlaylist()) {
					Intent advanceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(advanceIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Current mode is SHUFFLE
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the
			// new mode.
			case R.id.indicator_repeat: {
				Playlist.RepeatMode newRepeatMode;
				String toastMessage;
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode) {
					case OFF: {
						newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						toastMessage = getString(R.string.repeating_current_song);
						break;
					}

					case ONE_TRACK: {
						newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastMessage = getString(R.string.repeating_all_songs);
						break;
					}

					case ALL_TRACKS: {
						newRepeatMode = Playlist.RepeatMode.OFF;
						toastMessage = getString(R.string.repeat_is_off);
						break;
					}

					default: {
						return;
					}
				}

				setRepeatMode(newRepeatMode, toastMessage);
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackNum = item.getItemId();
		if (trackNum == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					audioItem = playlist.getItem(trackNum);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						// Storing pendingItem before showDialog matters: preparing the progress
						// dialog reads it to start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				return true;
			}

			case MENU_GROUP_RINGTONE: {
				if (ringtoneEnabled) {
					// With write-settings already granted, it goes straight to the
					// storage-permission step; otherwise it asks for write-settings first.
					if (canWriteSettings()) {
						handleSaveRequest(REQUEST_CODE_PERMISSION_RINGTONE, trackNum);
					} else {
						handleWriteSettingsRequest(REQUEST_CODE_PERMISSION_RINGTONE, trackNum);
					}
				}
				return true;
			}

			case MENU_GROUP_NOTIFICATION: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(REQUEST_CODE_PERMISSION_NOTIFICATION, trackNum);
					} else {
						handleWriteSettingsRequest(REQUEST_CODE_PERMISSION_NOTIFICATION, trackNum);
					}
				}
				return true;
			}

			case MENU_GROUP_ALARM: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						handleSaveRequest(REQUEST_CODE_PERMISSION_ALARM, trackNum);
					} else {
						handleWriteSettingsRequest(REQUEST_CODE_PERMISSION_ALARM, trackNum);
					}
				}
				return true;
			}

			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(trackNum);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			}

			case MENU_CTX_DOWNLOAD: {
				if (playlist != null) {
					audioItem = playlist.getItem(trackNum);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						// Builds a PendingIntent that plays this track once the download finishes.
						// It carries the playlist id, the manager prefix, the title when present,
						// and a second PendingIntent that reloads the playlist file. Each
						// PendingIntent gets its own request code from RequestCodeGenerator, so
						// they do not replace each other.
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", trackNum);
						playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_MANAGER_PREFIX",
							Audio492281_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TITLE", title);
						}
						Intent loadIntent = Audio492281_PlaylistManager.createLoadIntent(this, "Audio492281_playlist.json");
						playIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service starts the download directly; otherwise the
						// unbound cache service is started with the same URI and autoplay intent.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							// Start the downloader service (not bound)
							Intent downloadIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

						getAudioEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}

			case MENU_CTX_RETRY: {
				if (playlist != null) {
					audioItem = playlist.getItem(trackNum);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							// Unlike Download, a retry passes no autoplay intent, so nothing plays
							// when it finishes.
							cacheService.download(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			}

			case MENU_CTX_CANCEL: {
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(trackNum);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			}

			case MENU_CTX_PLAY_CACHED:
			case MENU_CTX_STREAM: {
				playTrackAt(trackNum);
				getAudioEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case MENU_CTX_PAUSE: {
				// Pause, stop and priority act on the service only when it holds this playlist and
				// the track's index is the current index.
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackNum)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			}

			case MENU_CTX_STOP: {
				if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackNum)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}

			// This rewind entry resets the track's saved progress to 0. For the current track it
			// also seeks the player to 0, and then resets the cache progress only when the cache
			// is bound.
			case MENU_CTX_SET_PRIORITY: {
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackNum), 0);
						}
						needRefresh = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackNum), 0);
						needRefresh = true;
					}

					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case MENU_CTX_DELETE: {
				if (playlist != null) {
					audioItem = playlist.getItem(trackNum);
					if (audioItem != null) {
						// A bound service deletes directly; otherwise a DELETE intent starts the
						// cache service.
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	/** 
	 * Called when the activity is created
	 * 
	 * @param savedInstanceState Bundle that contains state information from the saved instance
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio492281_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
	
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultTextId == -1) {
			defaultTextId = DefaultTextProvider.getDefaultTextId(this);
		}

		boolean showingInfo;
        if (savedInstanceState != null) {
        	// Restore dialog state from the savedInstanceState
    		showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		showingTrackInfo = showingInfo;
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		if (pendingItem != null) {
    			showingInfo = true;
    		}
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
		} else {
			showingInfo = false;
		}

		// Get any intent that launched the activity
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
    			
    	if (!Audio492281_PlaylistManager.isLoading(this)) {
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio492281_track_types, R.array.Audio492281_track_files);
    		if (playlistExpandable) {
    			needRefreshAction = true;
    			loadPlaylist(!showingTrackInfo && !showingInfo ? REFRESH_INTERVAL_MILLISECS : 0L);
    		} else {
    			Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    			playlistExpander.path = "Audio492281/playlist_926435_341420_492281";
    			Playlist.PlaylistExpander builder = playlistExpander.fromResources(this,
					R.array.Audio492281_track_files,
					R.array.Audio492281_track_titles,
					R.array.Audio492281_track_descriptions,
					R.array.Audio492281_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
    			playlist = builder.build();
    			refreshPlaylistAdapter();
    		}
	    } else {
	    	// On a first start while the manager is busy, the flags are computed here; after
	    	// recreation the saved values stay.
	    	if (savedInstanceState == null) {
		    	needRefreshAction = playlistExpandable =
		    		Playlist.isExpandable(this, R.array.Audio492281_track_types, R.array.Audio492281_track_files);
	    	}
	    	if (Audio492281_PlaylistManager.isExpanding(this)) {
	    		// The playlist is already being expanded--show refresh progress
	    		showRefreshProgress();
	    	}
	    }

		// Preserve system volume control behavior
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
	        displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				trackInfoDialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				return trackInfoDialog;
			}

			case DIALOG_PROGRESS: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels only a running fetch; with none
						// pending, the dialog stays until the callback removes it.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return dialog;
			}
			
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/** 
	 * Called when the options menu is to be created
	 * 
	 * @param menu Options menu to be created 
	 * @return true if the menu was created successfully
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is forced to show as an action with its icon. The refresh item stays only when
		// needRefreshAction is set, and a spinner requested before the menu existed is applied
		// now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The running fetch is cancelled and its references dropped, and audioService is cleared
		// before the superclass tears down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
		        handled = true;
				break;
			}
			
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
		
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}

			case R.id.share: {
				// With a prepared service, the text is its now-playing text plus the URI of a
				// remote track; otherwise it is built from the playlist's current item, and an
				// empty result falls back to the default text.
				String shareText = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
						!trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

		        handled = true;
				break;
			}
		
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
		
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		// handled already covers the superclass result, so this returns true exactly when some
		// handler took the item.
		if (!handled) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and player state are saved on every pause, so the next adapter
		// refresh can restore them.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title =
						(trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide everything
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide everything
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide everything
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					// Hide everything
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll lets it run after layout, when the restored
							// offset is reachable.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					// Hide everything
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_PROGRESS: {
				// Showing the progress dialog is what starts the metadata fetch for pendingItem.
				// Every path ends by showing the info dialog through showTrackInfo or a track-info
				// callback, or by removing this dialog.
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						// A live stream's metadata is fetched only when its URI differs from
						// lastBadHtml; otherwise the dialog opens at once with an empty result.
						if (isNewBadHtml(audioItem.uri)) {
					        pendingItem = audioItem;
					        MetadataFetchTask task = new MetadataFetchTask(new Audio492281_MetadataFetchDialogCallback(this, audioItem));
						    pendingTask = task;
				            task.execute(new String[] {audioItem.uri});
						} else {
							showTrackInfo(audioItem, DialogResult.empty());
						}
						break;
					}

					pendingItem = audioItem;
					TrackInfoCallback onComplete = new Audio492281_TrackInfoLoadedCallback(this, audioItem);
					
			        if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(onComplete);
						pendingTask = assetTask;
						try {
							// Get the asset's path so we can open it
							String uri = audioItem.uri;
							String folderPath = playlist.folder;
							// Example: folder "sounds" and URI "a.mp3" open the asset
							// "sounds/a.mp3"; an empty or null folder opens the URI as given.
							String path = (folderPath != null && !"".equals(folderPath)) ? folderPath + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e) {
							// Asset could not be opened
							e.printStackTrace();
							// The fetch is abandoned, and the title-only info dialog is posted so it
							// runs after showDialog has finished showing the progress dialog.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio492281_ShowTrackInfoRunnable(this, audioItem));
							}
						}
						break;
			        }

					// Tracks that are neither live streams nor assets have their metadata fetched
					// from their URI.
					RemoteMetadataTask remoteTask = new RemoteMetadataTask(onComplete);
					pendingTask = remoteTask;
					remoteTask.execute(new String[] {audioItem.uri});
				} else if (handler != null) {
					// No pending item, for example after recreation once the fetch had ended, so
					// the progress dialog is dismissed with a toast.
					handler.post(new Audio492281_UnableToGetTrackInfoRunnable(this));
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				menuItem = submenu.findItem(
					mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId;
				switch (mode) {
					case ONE_TRACK: resId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
					case OFF:
					default: resId = R.id.repeat_mode_off; break;
				}
				menuItem = submenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted;
		switch (requestCode) {
			case REQUEST_CODE_PERMISSION_RINGTONE: {
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CODE_PERMISSION_NOTIFICATION: {
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CODE_PERMISSION_ALARM: {
				granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (granted) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// This request has been handled
		pendingPermissionCode = REQUEST_CODE_PERMISSION_NONE;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio492281_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
		    	loadPlaylist(REFRESH_INTERVAL_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the framework is keeping this instance across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		// Save dialog state that's not managed by system
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent musicServiceIntent = new Intent(
				"net.fenrito.dev.masterkicauburungjalak.audio.action.START",
				null,
				this,
				AudioService.class);
			musicServiceIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
			bindService(musicServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
     	}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

    	// Register for broadcast messages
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

		if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	            broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
		}

		if (playlistReceiver == null) {
			// Register for broadcast messages for when the playlist is loaded or saved
		    IntentFilter filter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
		        broadcastManager.registerReceiver(playlistReceiver, filter);
		    }
		}

		// Update in case the music already started playing
		updateSeekAndControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio492281_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Stop receiving broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}
	
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int defaultTheme) {
		if (defaultColor != -1) {
			this.toolbarColor = defaultColor;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(defaultTheme);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/** 
	 * Called when the layout resource of this activity must be set
	 */
	@Override
	protected void setContentView() {
		// The activity's layout comes from audio_main.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone service's success and error broadcasts; it tells the two actions apart
	 * but changes nothing in the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    /**
     * Handles the manager's replies. On LOADED, the new list takes the saved modes, is synced to
     * the service, shown, saved, and the controls are refreshed. NOT_LOADED starts an expansion.
     * EXPANDED does the same as LOADED without the save and then hides the spinner. An error hides
     * the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Also hand the new playlist to the service if it has none or the same one
				boolean refreshCurrentIndex =
					(audioService != null) ?
					(audioService.getPlaylist() != null ?
					audioService.getPlaylist().matches(playlist) : true) :
					false;

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio492281_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					
					if (refreshCurrentIndex) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekAndControls();
					
					// Keep a paused player from blinking
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							stopBlink();
						}
					}
				}
			} else if ("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist file is missing--expand it
				expandPlaylist();
			} else if ("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean refreshCurrentIndex = 
					(audioService != null) ?
					(audioService.getPlaylist() != null ?
					audioService.getPlaylist().matches(playlist) : true) :
					false;

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio492281_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (refreshCurrentIndex) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshProgress();
			} else if ("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist has been saved
			} else if ("net.fenrito.dev.masterkicauburungjalak.Audio492281.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// An unknown status name makes valueOf throw IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. A state change updates
	 * the buttons, title, labels and blinking, then redraws the list. A position broadcast moves
	 * the bar in milliseconds, a now-playing broadcast sets the title, and an error broadcast
	 * shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("net.fenrito.dev.masterkicauburungjalak.broadcast.STATE_CHANGED".equals(action)) {
				// Player state has changed--reflect that in the UI
				String extra = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.STATE");
				intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
				// A missing state extra or an unknown state name makes valueOf throw.
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(extra);
				switch (newState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						startBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped: {
						// Reset seekBar and labels
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						startBlink();
						// A title already showing is blanked on stop, while a no_track title is
						// left as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing:
						updateSeekAndControls();
						updatePlayButtons(true);
						startBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							stopBlink();
						}
						break;
					default:
						break;
				}
				
				// Refresh the list so the icon of the current track is up to date
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int positionMs = intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.extra.SEEK_POSITION", 0);
					seekBar.setProgress(positionMs);
					setCurrentTimeText(TimeFormatter.format(positionMs));
				}
			} else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// After a stop, a new now-playing text blanks the title instead of showing a
					// track that no longer plays.
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignore this here
			} else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
}
