/*
 * Runs an audio playlist screen. It binds to an audio playback service and an audio cache service,
 * listens for local broadcasts from them and from a playlist manager service, and mirrors playback
 * state into a seek bar, play and pause buttons, time labels, a track title and a RecyclerView
 * list. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded from or expanded into a JSON file by the playlist manager, whose broadcasts then replace
 * the held playlist and pass it on to the service. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist. Bindings and receivers are
 * set up in onStart and released in onStop, and a background task brings per-track cache states in
 * line once the cache service connects.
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
 * Acts as the click listener for the control buttons and as the adapter's item click and
 * long-click listener; refreshList passes this activity three times when it builds the adapter.
 * The recyclerView field is assumed non-null after onCreate, since several handlers use it without
 * a check.
 */
public class Audio492284 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemLongClickListener {
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean flagEnabled = true;
	/**
	 * -1 means the default text id has not been looked up yet; onCreate fills it once.
	 */
	int defaultTextId = -1;

	/**
	 * Registered in onStart and unregistered in onStop, so playlist manager results that arrive
	 * while the screen is stopped are not seen here. LOADED and EXPANDED both swap in the
	 * manager's current playlist; NOT_LOADED falls back to expansion; SAVED changes nothing; ERROR
	 * only matters for expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the held playlist is replaced, so it compares the service
				// against the old playlist. It is true when the service is bound and its playlist
				// is either null or matches the held one; a service busy with a different playlist
				// keeps that playlist.
				boolean serviceUpdatePending = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
					serviceUpdatePending = false;
				}
				// The modes are read from preferences first and then forced onto the loaded
				// playlist, so the stored user choice wins over whatever modes the file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio492284_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the loaded playlist back through the manager so the file carries the
					// modes just applied.
					savePlaylist();
					// Hands the playlist over a second time after syncServicePlaylist and resets
					// startIndex to 0, but only when the service was idle or on this same
					// playlist.
					if (serviceUpdatePending) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();

					// A service that is paused on this playlist resumes the blinking time label,
					// which updateControls does not start on its own.
					if ((audioService != null) && isPlayingCurrent()) {
						AudioService.PlayerState playerState = audioService.getPlayerState();
						if ((playerState == AudioService.PlayerState.Paused) && (blinker != null)) {
							blinker.start();
						}
					}
				}
			} else if ("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a loaded playlist the list is rebuilt by expansion, which also shows the
				// refresh spinner until EXPANDED or ERROR arrives.
				expandPlaylist();
			} else if ("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as the LOADED branch, except that nothing is saved here (the
				// expand request asks the manager to save) and updateControls is not called.
				boolean serviceUpdatePending = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
					serviceUpdatePending = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio492284_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceUpdatePending) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not a playlist came back, so the spinner that expandPlaylist
				// started is cleared on every EXPANDED broadcast.
				hideRefreshing();
			} else if ("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The STATUS extra must be a PlaylistStatus name; valueOf throws on an unknown
					// one.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only an expansion error changes the screen, by clearing the refresh
						// spinner; load and save errors are ignored.
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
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
			} else if ("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Every broadcast is dropped unless the service's playlist matches the held one, so playback
	 * started from another playlist never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrent()) {
				return;
			}
			if ("net.fenrito.dev.masterkicauburungjalak.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.STATE");
				intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlayerState name; valueOf throws when it is missing
				// or unknown.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				switch (state) {
					// A new track is being prepared: the title is taken from the service and the
					// seek bar and time label go back to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast received before
						// updateControls runs again looks the view up here.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared only when it does not already read the no-track
						// text, so that text survives a stop.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					// Paused shows the play button and starts the blinking time label; Playing and
					// Preparing stop it again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so each row can reflect the
				// playing, paused or stopped track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is used directly as seek bar progress; updateControls set the
					// bar's maximum to the service's duration, so both use the service's units.
					int seekPosition = intent.getIntExtra("net.fenrito.dev.masterkicauburungjalak.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string. Non-empty text while the service is
				// stopped is blanked unless the title already shows no-track; for example, a
				// stopped player that still shows an old song title gets an empty title.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.fenrito.dev.masterkicauburungjalak.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title; a broadcast without a message
				// changes nothing.
				String message = intent.getStringExtra("net.fenrito.dev.masterkicauburungjalak.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Handles the playback service binding; on connect it adopts or supplies the playlist and runs
	 * any auto-play that was requested.
	 */
	private class AudioServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object comes from the binder's reference and is null-checked in the
			// steps below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateControls();
			if ((audioService != null) && isPlayingCurrent()) {
				AudioService.PlayerState playerState = audioService.getPlayerState();
				if ((playerState == AudioService.PlayerState.Paused) && (blinker != null)) {
					blinker.start();
				}
			}
			// An idle service, with no playlist or an empty one, takes this playlist. A service
			// whose playlist matches gets to keep it, and the screen and adapter switch to the
			// service's instance so both share one current index and state. A service playing some
			// other playlist is left untouched.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track from the launching intent wins over autoPlayPending; each
				// request is consumed once so a later reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			Audio492284.this.serviceBound = false;
		}
	}

	private class AudioCacheServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Once connected, the cache file is selected, this screen's own cache file is merged
			// into it, and then the sync task runs; the order matters because the task reads
			// entries from the merged file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio492284_cache.dat");
			// The tracks' cache states are brought in line with the files and the player.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio492284.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Drops the pending helper along with the cache binding.
			pendingCacheTask = null;
		}
	}

	/**
	 * Runs on a background thread and reads and changes the activity's playlist and cache entries.
	 * It returns a Boolean that says whether any entry changed, and onPostExecute redraws the list
	 * only in that case; onStop cancels it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio492284 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean listChanged = false;

			// Both a playlist and a bound cache service are needed; otherwise the result is false
			// and nothing changes.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// Both policies are read once, so every track in one run is judged by the same
				// settings.
				final boolean enableOffline = CachePolicy.isExternalCacheEnabled();
				final boolean syncOnStart = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// currentItem is the empty item when the service plays another playlist;
					// isCurrentItem is only acted on together with playingThisPlaylist.
					boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingThisPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = activity.playlist.size();

					// Cancellation stops the loop between tracks, and whatever changed so far is
					// still reported.
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A pinned entry stays pinned only while offline caching is
								// enabled and its file still exists. If offline caching is turned
								// off, every pinned entry in the playlist is unpinned in this
								// pass.
								if (cacheItem.downloaded) {
									boolean pinned = enableOffline && activity.isCachedFile(cacheItem.fileName);
									if (!pinned) {
										activity.cacheService.setDownloaded(uri, false);
										listChanged = true;
									}
								} else {
									// A downloaded, unpinned entry becomes pinned when it can be
									// kept offline, and is otherwise reset to READY.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean pinned = enableOffline && activity.isCachedFile(cacheItem.fileName);
										if (pinned) {
											activity.cacheService.setDownloaded(uri, true);
										} else {
											activity.cacheService.setState(uri, CacheItem.CacheState.READY);
										}
										listChanged = true;
									}
								}
								// QUEUED entries start downloading when auto-download is on and
								// the track is cacheable and not a live stream. A PLAYING or
								// STREAMING mark on any track other than the one the service is
								// playing from this playlist is reset to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if ((syncOnStart) && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThisPlaylist || !isCurrentItem)) {
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									listChanged = true;
								}
							}
							// The current track's state is set from the player even when it had no
							// cache entry; a player that is neither playing nor paused leaves it
							// as it was.
							if (playingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									listChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				} else {
					// With no playback service bound, only the pin and download reconciliation
					// runs; play states are not touched because there is no player to compare
					// against.
					int trackCount = activity.playlist.size();

					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded) {
									boolean pinned = enableOffline && activity.isCachedFile(cacheItem.fileName);
									if (!pinned) {
										activity.cacheService.setDownloaded(uri, false);
										listChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean pinned = enableOffline && activity.isCachedFile(cacheItem.fileName);
										if (pinned) {
											activity.cacheService.setDownloaded(uri, true);
										} else {
											activity.cacheService.setState(uri, CacheItem.CacheState.READY);
										}
										listChanged = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			// Boxed because the raw AsyncTask passes its result as Object; onPostExecute unboxes
			// it.
			return new Boolean(listChanged);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean listChanged = (Boolean)result;

			// A cancelled task leaves the list as it is.
			if (!isCancelled()) {
				if ((listChanged.booleanValue()) && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Yields "audio_event", the lowercased "Audio" plus the "_event" suffix.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * True between the cache service connecting and onStop or a disconnect; onStart binds again
	 * only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Last text given to setTrackTitle, even if the view was missing. It is compared with the
	 * no-track string to decide whether a title may be overwritten, and it is saved in and
	 * restored from the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	/**
	 * Whether the track arrays describe an expandable playlist; it decides whether playlists are
	 * loaded, saved and refreshed through the manager.
	 */
	private boolean playlistExpandable;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private CacheSyncTask cacheTask;
	/**
	 * Request to play track 0 once the service and playlist are both ready; cleared once it has
	 * been acted on.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied after the
	 * dialog's layout.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2; fillTrackInfo sets them, onPrepareDialog
	 * shows them, and they survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info dialog 3 is fetching; it is saved as a parcelable so a recreated activity
	 * can start the fetch again.
	 */
	AudioItem pendingItem;

	/**
	 * Running info loader; onDestroy and the progress dialog's cancel both cancel it.
	 */
	InfoLoaderTask pendingTask;
	/**
	 * Volatile so a write from another thread is seen here. isNewHtml compares a track uri with it
	 * to decide whether live-stream metadata is fetched.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the refresh menu item is kept; set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * applies it.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	protected RecyclerView recyclerView;
	boolean showingTrackInfo;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private ConnectionHelper pendingCacheTask;
	/**
	 * The two pending fields hold a ringtone request across permission dialogs and the settings
	 * screen; -1 means none is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Tint for the play, pause, skip and time controls; applyToolbarColors replaces this default.
	 */
	private int iconColor = 0xDFFFFFFF;
	private boolean shareOptionEnabled = true;
	/**
	 * Tint for the shuffle and repeat indicators in their default state; applyToolbarColors
	 * derives it from the toolbar theme.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	/**
	 * serviceBound is set on connect, serviceBinding just before bindService; together they stop
	 * onStart from binding twice, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * State the next blinker tick applies to the time label.
	 */
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation as read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none was given; it is
	 * reset to -1 once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Background colour from the toolbar swatch, applied to the music controls container.
	 */
	private int toolbarColor;

	/**
	 * Lazily looked-up views; onStop nulls some of them so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private View trackInfoView;
	private Dialog trackInfoDialog;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * One connection object per service, so the same instance is passed to bindService and
	 * unbindService.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnection();

	private ServiceConnection cacheConnection = new AudioCacheServiceConnection();

	/**
	 * Toggles the current time's visibility on each tick; timeVisible holds the state the next
	 * tick applies.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It posts itself again only while the service is
	 * playing, so a pause or stop ends the loop; a position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item as "title (artist, album, year)", leaving out missing
	 * parts, and wrapped in the listening_to string. For example, title "T" with album "A" and no
	 * artist or year gives "T (A)". Without a title the uri is used, and with neither the wrapped
	 * text is empty.
	 */
	private String describeItem(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if ((hasArtist) || (hasAlbum) || (hasYear)) {
					String info = title + " (";

					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							info += ", " + year;
						}
					} else {
						if (hasAlbum) {
							info += album;
							if (hasYear) {
								info += ", " + year;
							}
						} else if (hasYear) {
							info += year;
						}
					}
					info += ")";
					title = info;
				}
				// Remote items get their uri appended after a space, so the same remote item gives
				// "T (A) u" when its uri is "u".
				result = item.isRemote()?((title.length() > 0)?title + " ":title) + item.uri:title;
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Private preferences file shared by the mode getters and setters; it holds REPEAT_MODE and
	 * PLAYLIST_MODE.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("net.fenrito.dev.masterkicauburungjalak.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameRes;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameRes);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a reported phone type of
		// NONE returns false.
		boolean hasTelephony = ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

		return hasTelephony;
	}

	/**
	 * The stored name defaults to OFF and valueOf never returns null, so the playlist and service
	 * fallbacks are reached only when the preferences object is null. An unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same lookup as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private boolean isNewHtml(String url) {
		// A null url is never new, and a url equal to lastBadHtml is skipped so its metadata is
		// not fetched again.
		return (url != null) && (!url.equals(lastBadHtml));
	}

	private boolean isCachedFile(String path) {
		// The stored path is the cached file's absolute path; without a bound cache service
		// nothing counts as cached.
		return (cacheService != null) && (path != null) && (path.length() > 0) && (new File(path).exists());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API level 23) writing system settings needs no runtime grant, so the
		// check passes.
		boolean canWriteSettings = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (Settings.System.canWrite(this));
		return canWriteSettings;
	}

	/**
	 * Stores the request so onActivityResult for code 50 can resume it once the system settings
	 * screen returns. OK opens that screen; cancel, back or any other button clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int selection) {
				switch (selection) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.fenrito.dev.masterkicauburungjalak"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and telephony for the ringtone type. Each failure shows a toast, and only a
	 * track that passes all of them is sent to the ringtone service with its item, folder and
	 * type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True only when the service is bound and its playlist matches the held one; most control
	 * updates depend on it.
	 */
	private boolean isPlayingCurrent() {
		boolean result = ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
		return result;
	}

	/**
	 * One click listener serves both buttons and tells them apart by the selection argument; the
	 * cancel listener covers back and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Builds a partial playlist with the current modes and hands it to the manager through the
	 * static setter before starting the service, so the service finds it when it handles EXPAND.
	 * The track resource arrays and file name travel as extras, and the result comes back as an
	 * EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio492284_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio492284/playlist_926435_341420_492284";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist partialPlaylist = expander.build();
		Audio492284_PlaylistManager.setCurrentPlaylist(partialPlaylist);
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492284_track_files);
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492284_track_titles);
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492284_track_descriptions);
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492284_track_types);
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", "Audio492284_playlist.json");
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until the receiver's EXPANDED or ERROR branch hides it.
		showRefreshing();
	}

	/**
	 * Asks the manager to read the JSON file; maxAge is passed in milliseconds, and the reply
	 * comes as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.action.LOAD", null, this, Audio492284_PlaylistManager.class);
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", "Audio492284_playlist.json");
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist to save is passed through the manager's static setter, so it must be set before
	 * startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.action.SAVE", null, this, Audio492284_PlaylistManager.class);
		intent.putExtra("net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.FILENAME", "Audio492284_playlist.json");
		Audio492284_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			// A service playlist that is neither this same instance nor a match for the new one
			// ends the method, so the service keeps its own playlist.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The current index carries over. The service's own index is used when it
					// still points at the playing item; otherwise the playing item is searched in
					// the new playlist by item and then by uri. For example, if the service plays
					// item X at index 4 and X is at index 2 in the new list, index 2 becomes
					// current.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state so rows show the right playing
				// or paused mark.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// Reached when the service had no playlist or a matching one; startIndex is reset to 0
			// each time.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast so quick successive messages replace each other instead of queuing; null or
	 * empty text is ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int filterColor;

			// SHUFFLE is tinted with iconColor and keeps its drawable; SEQUENTIAL and any other
			// mode reset the drawable and use activeIconColor.
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = activeIconColor;
					break;
				case SHUFFLE:
					filterColor = iconColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					filterColor = activeIconColor;
					break;
			}
			shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local playlist is reshuffled when SHUFFLE is chosen. The service's playlist is
	 * reshuffled only when its order differs from the local one or there is no local playlist. The
	 * mode is stored with commit, which writes synchronously, and a toast appears only for a
	 * non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist shufflePlaylist = null;
		if (audioService != null) {
			shufflePlaylist = audioService.getPlaylist();
		}
		if (shufflePlaylist != null) {
			shufflePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (((playlist != null) && (!shufflePlaylist.hasSameOrder(playlist))) || (playlist == null)) {
					shufflePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((feedbackMessage != null) && (feedbackMessage.length() > 0)) {
			showToast(feedbackMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int filterColor;

			// ONE_TRACK uses the repeat-one drawable, while OFF, ALL_TRACKS and any other mode use
			// the plain repeat drawable; only the colour filter differs between them.
			switch (mode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = activeIconColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = iconColor;
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					filterColor = iconColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					filterColor = activeIconColor;
					break;
			}
			repeatButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service first, then the local playlist, the indicator and the stored
	 * preference, so a later getRepeatMode returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((feedbackMessage != null) && (feedbackMessage.length() > 0)) {
			showToast(feedbackMessage);
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * that savePosition stored. With a bound service it handles any pending auto-play request.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			// Not ready yet
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492284);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter customAdapter = (AudioListAdapter)adapter;
			if (customAdapter != null) {
				customAdapter.setPlaylist(playlist);
			}
		}
		// The scroll position is kept in the activity's own preferences, apart from the mode
		// preferences file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				boolean samePlaylist = false;

				// A pending auto-play starts only while the service is stopped, or paused on
				// another playlist. autoPlayTrack is consumed either way, and with neither request
				// pending autoPlayPending is left untouched.
				if (autoPlayTrack >= 0) {
					samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || ((audioService.isPaused()) && (!samePlaylist))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || ((audioService.isPaused()) && (!samePlaylist))) {
						playTrack(0);
					}
				} else {
					// With no auto-play request the method ends here, so autoPlayPending is not
					// touched.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Sets the local current index, reads the item from the adapter, and does nothing without an
	 * item or a bound service. The service gets this playlist and a play intent for the index, and
	 * trackTitleView is nulled so the next title update looks the view up again.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = ((adapter != null) ? adapter.getItem(trackIndex) : null);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				// The play intent names the chosen track through the TRACK_INDEX extra.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				trackTitleView = null;
				// When not bound yet, the same intent is used to bind; the connection callback
				// then refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * Each of these setters finds its view on first use and does nothing if the layout lacks it.
	 */
	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// Recorded before the view check, so statusText holds the title even when no title view
		// exists.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * playlist's player state name and current index. The player state must not be null here
	 * because name() is called on it.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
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
	 * Request codes 1, 2 and 3 mean ringtone, notification and alarm, the same as the context menu
	 * groups. Without storage permission the system request is made, after a rationale dialog when
	 * the platform asks for one, and onRequestPermissionsResult finishes it with
	 * pendingTrackIndex. With permission the sound is set at once and the pending request is
	 * cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selection) {
						switch (selection) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio492284.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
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
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A value of -1 takes the icon colour from the toolbar theme's primary text colour; any other
	 * value is used as given. activeIconColor starts as iconColor and is then derived from the
	 * theme's secondary text colour. Shuffle and repeat get activeIconColor, every other control
	 * gets iconColor.
	 */
	private void applyToolbarColors(int preferredIconColor) {
		if (preferredIconColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			iconColor = preferredIconColor;
		}
		activeIconColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), iconColor);
		}
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	private void fillTrackInfo(AudioItem item, DialogResult result) {
		String shoutcastText;

		// A non-empty stream result puts its song title under the item title, separated by two
		// line breaks, and builds the status, listener, peak, maximum and bitrate lines. Otherwise
		// only the item title is used and the metadata text is empty, which hides that row.
		if ((result != null) && (result != DialogResult.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = ((result.getSongTitle().length() > 0)? item.title + separator + separator + result.getSongTitle() : item.title);
			shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always cleared, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the running fetch, then on the handler's thread removes progress dialog 3, fills the
	 * fields and shows dialog 2 scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final DialogResult result) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// The track-info callbacks swap the dialogs themselves, in three steps. This one drops the
	// finished loader and its item, so the item is no longer saved as being fetched.
	void clearTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	// Refills a built dialog 2 from the trackInfo fields, the way showing it does.
	void updateTrackInfoViews() {
		if (trackInfoDialog != null) {
			onPrepareDialog(2, trackInfoDialog);
		}
	}

	// New info always opens scrolled to the top.
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * When the refresh menu item does not exist yet, progressWhenReady records the request so
	 * onCreateOptionsMenu can start the spinner later.
	 */
	private void showRefreshing() {
		boolean waitForMenuItem = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			waitForMenuItem = false;
		}
		progressWhenReady = waitForMenuItem;
	}

	/**
	 * Clears the spinner and any waiting request, so a menu built later shows no spinner either.
	 */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on every call. When the service plays this playlist it enables
	 * seeking, sets the maximum to the duration, fills both times and starts the one-second poll
	 * while playing. Otherwise every control goes back to the idle no-track state and the list is
	 * redrawn.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrent())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown one only when no title is shown yet
					// or it reads no-track, so a title set by a broadcast is kept.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText = "0:00";
					int seekPosition = audioService.getCurrentPosition();
					int duration;
					// A position or duration of -1 shows as 0:00 instead of being formatted.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						timeText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeText);
					timeText = "0:00";
					duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					}
					setTotalTime(timeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while this playlist is playing;
						// the time label follows the drag either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrent()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops the blinker and forces the time label visible; if the label was never found, the
	 * blinker is left running.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (timeCurrentView != null)) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown and play hidden only while playing this playlist; in every other case
		// play is shown.
		boolean isPlaying = (playing) && (isPlayingCurrent());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onItemClick(int trackIndex) {
		// A negative index, such as a header or an invalid row, is ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu entry's group id names the action and its item id carries the track index;
	 * onContextItemSelected reads both back. Only valid indexes get a menu, and the ringtone entry
	 * is offered only on devices with telephony.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int trackIndex) {
		if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
			AudioItem item = playlist.getItem(trackIndex);
			int titleId = R.string.audio_context_menu_title;

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(titleId);
			}
			if ((ringtoneMenuEnabled) && (hasTelephony())) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// The cache entries of a remote track are offered only where their handlers would
			// act, as its cache state and the player show.
			if ((item != null) && (item.isRemote()) && (cacheService != null)) {
				CacheItem entry = cacheService.getItem(item.uri);
				boolean cached = cacheService.isCached(item.uri);
				// Loading means queued or downloading; current means this playlist and track are
				// playing or paused in the service.
				boolean loading = ((entry.state == CacheItem.CacheState.QUEUED) || (entry.state == CacheItem.CacheState.DOWNLOADING));
				boolean current = ((audioService != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))
						&& ((audioService.isPlaying()) || (audioService.isPaused())));
				// Download is offered when the policy allows it, the track is cacheable, not a
				// live stream, not cached and not loading; Retry is added after an error or a
				// cancelled download.
				if ((CachePolicy.canDownload()) && (item.isCacheable()) && (!item.source.isLiveStream()) && (!cached) && (!loading)) {
					menu.add(11, trackIndex, 0, R.string.audio_context_menu_download);
					if ((entry.state == CacheItem.CacheState.ERROR) || (entry.state == CacheItem.CacheState.CANCELLED)) {
						menu.add(12, trackIndex, 0, R.string.audio_context_menu_retry);
					}
				}
				if (loading) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				// Group 14 plays the cached copy and 15 streams it; both end in playTrack.
				menu.add(cached ? 14 : 15, trackIndex, 0, cached ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_stream);
				if ((current) && (audioService.isPlaying())) {
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if (current) {
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
				}
				// Rewind appears for the current track or for any track with saved progress above
				// zero.
				if ((audioService != null) && ((current) || (entry.progress > 0))) {
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				if ((cached) && (CachePolicy.canDownload())) {
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_cached);
				}
			}
		}
	}

	/**
	 * Binds the player with the START action unless it is already bound or binding, binds the
	 * cache service, and registers each of the three receivers once with the local broadcast
	 * manager. Each receiver is created only when its field is null, because onStop nulls them on
	 * unregistering.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("net.fenrito.dev.masterkicauburungjalak.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("net.fenrito.dev.masterkicauburungjalak.Audio492284.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
		updateControls();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers every receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio492284_activity_title);
		// Inflates the music controls into the stub. An inflated id of NO_ID keeps the inflated
		// layout's own ids, which the findViewById calls below rely on.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		boolean needsTrackInfo = false;
		// Restores the track-info fields, the title and the refresh flags saved in
		// onSaveInstanceState. needsTrackInfo turns true when a dialog was open or an info fetch
		// was pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needsTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				needsTrackInfo = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra of -1 or none means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from its file and a fixed one
		// is built at once from the resource arrays. When the manager is busy its broadcasts will
		// deliver the playlist; on a fresh start the flags are computed again, and a running
		// expansion shows the spinner.
		if (!Audio492284_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio492284_track_types, R.array.Audio492284_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is 0 while a track-info dialog is being restored, and otherwise
				// 86400000 milliseconds, which is 24 hours.
				loadPlaylist((showingTrackInfo || (needsTrackInfo))?0L:86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio492284/playlist_926435_341420_492284";
				expander = expander.fromResources(this, R.array.Audio492284_track_files, R.array.Audio492284_track_titles,
						R.array.Audio492284_track_descriptions, R.array.Audio492284_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				// The fixed playlist is built with the stored modes and shown at once, with no
				// manager round-trip.
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio492284_track_types, R.array.Audio492284_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio492284_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarColors take its colours from the toolbar theme until the swatch
		// arrives.
		applyToolbarColors(-1);
	}

	/**
	 * A background of -1 leaves the controls' background as it is; the foreground is passed on,
	 * where -1 again means theme-derived.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int foreColor) {
		if (backColor != -1) {
			toolbarColor = backColor;
			LinearLayout musicControlsContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsContainer != null) {
				musicControlsContainer.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foreColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels any running info loader so it cannot call back into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters all receivers. The cached views are nulled
	 * so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio492284_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds even while binding is still in progress, so a connection that never completed is
		// released too.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved on every pause, before the activity can be
		// stopped or killed.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status runs the expansion again and a
	 * SAVED status reloads the file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio492284_PlaylistManager.getStatus(Audio492284.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		// Dialog 2 is the track-info alert and dialog 3 the indeterminate progress shown while
		// info is fetched.
		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				// Kept so updateTrackInfoViews can refill the built dialog.
				trackInfoDialog = result;
				break;
			case 3:
				{
					final ProgressDialog pendingTaskDialog = new ProgressDialog(this);

					pendingTaskDialog.setMessage(getString(R.string.getting_track_info));
					pendingTaskDialog.setIndeterminate(true);
					pendingTaskDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Cancelling the progress dialog cancels the loader, clears the
							// pending item and removes the dialog so it is rebuilt next time.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
					result = pendingTaskDialog;
				}
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case 2:
				// Each row's heading, line and text are shown only when its field is non-empty and
				// hidden otherwise; a missing title shows the no-title string instead.
				if ((showingTrackInfo) && (trackInfoView != null)) {
					View contentView = trackInfoView;
					TextView textView = (TextView)contentView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View labelView = contentView.findViewById(R.id.artist_heading);
					View lineView = contentView.findViewById(R.id.artist_line);
					TextView infoText = (TextView)contentView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (labelView != null) {
							labelView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (infoText != null) {
							infoText.setText(trackInfoArtist);
							infoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) {
							labelView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (infoText != null) {
							infoText.setVisibility(View.GONE);
						}
					}
					View headerView = contentView.findViewById(R.id.album_heading);
					View footerView = contentView.findViewById(R.id.album_line);
					TextView footerText = (TextView)contentView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (footerView != null) {
							footerView.setVisibility(View.VISIBLE);
						}
						if (footerText != null) {
							footerText.setText(trackInfoAlbum);
							footerText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (footerView != null) {
							footerView.setVisibility(View.GONE);
						}
						if (footerText != null) {
							footerText.setVisibility(View.GONE);
						}
					}
					headerView = contentView.findViewById(R.id.year_heading);
					footerView = contentView.findViewById(R.id.year_line);
					footerText = (TextView)contentView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (footerView != null) {
							footerView.setVisibility(View.VISIBLE);
						}
						if (footerText != null) {
							footerText.setText(trackInfoYear);
							footerText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (footerView != null) {
							footerView.setVisibility(View.GONE);
						}
						if (footerText != null) {
							footerText.setVisibility(View.GONE);
						}
					}
					headerView = contentView.findViewById(R.id.shoutcast_heading);
					footerView = contentView.findViewById(R.id.shoutcast_line);
					footerText = (TextView)contentView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (footerView != null) {
							footerView.setVisibility(View.VISIBLE);
						}
						if (footerText != null) {
							footerText.setText(trackInfoShoutcast);
							footerText.setVisibility(View.VISIBLE);
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (footerView != null) {
							footerView.setVisibility(View.GONE);
						}
						if (footerText != null) {
							footerText.setVisibility(View.GONE);
						}
					}
					headerView = contentView.findViewById(R.id.description_heading);
					footerView = contentView.findViewById(R.id.description_line);
					footerText = (TextView)contentView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (footerView != null) {
							footerView.setVisibility(View.VISIBLE);
						}
						if (footerText != null) {
							footerText.setText(trackInfoDescription);
							footerText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the description's
							// height is known; it is applied only when a description is present.
							final ScrollView scrollView = (ScrollView)contentView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (footerView != null) {
							footerView.setVisibility(View.GONE);
						}
						if (footerText != null) {
							footerText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Dialog 3 starts the loader for the pending item. With no pending item, e.g.
				// after a restore without one, the dialog is removed and a toast says so.
				if (pendingItem != null) {
					final AudioItem infoItem = pendingItem;
					// Live streams fetch metadata only for a uri that differs from lastBadHtml;
					// otherwise the info dialog opens at once with an empty result.
					if (infoItem.source.isLiveStream()) {
						if (isNewHtml(infoItem.uri)) {
							pendingItem = infoItem;
							MetadataFetchTask infoTask = new MetadataFetchTask(new MetadataFetchDialogCallback(this, infoItem));
							pendingTask = infoTask;
							infoTask.execute(infoItem.uri);
							return;
						}
						showTrackInfo(infoItem, DialogResult.empty());
					} else {
						pendingItem = infoItem;
						// Non-live tracks use one callback for both loaders; assets are read
						// through a file descriptor and everything else by uri.
						TrackInfoCallback loader = new TrackInfoLoadedCallback(this, infoItem);
						if (infoItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(loader);
							pendingTask = task;

							try {
								String uri = infoItem.uri;
								String folder = playlist.folder;
								// Asset paths are folder/uri when the playlist has a folder, for
								// example "f/a.mp3" for folder "f" and uri "a.mp3", and the bare
								// uri otherwise.
								String file = ( ((folder != null) && (!"".equals(folder)))? folder + "/" + uri : uri);
								AssetFileDescriptor afd = getAssets().openFd(file);

								task.execute(afd);
							} catch(IOException ioe) {
								ioe.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new ShowTrackInfoRunnable(this, infoItem));
								}
							}
						} else {
							RemoteMetadataTask loaderTask = new RemoteMetadataTask(loader);
							pendingTask = loaderTask;
							loaderTask.execute(infoItem.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new UnableToGetTrackInfoRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio492284_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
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
		// Uses the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(menuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Saves the scroll position first so refreshList can restore it once the expanded
			// playlist arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Prefers the service's now-playing text, with the uri added for a remote track;
			// without a prepared service it describes the playlist's current item, and with
			// nothing at all it uses the default text.
			case R.id.share:
				{
					String message = "";

					if ((audioService != null) && audioService.isPrepared()) {
						String trackTitle = audioService.getNowPlayingText();
						if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
							message = getString(R.string.listening_to, trackTitle);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (currentItem.isRemote()) {
								if (message.length() > 0) {
									message += " ";
								}
								message += currentItem.uri;
							}
						}
					} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						message = describeItem(playlist.getCurrentItem());
					}
					if (message.length() == 0) {
						message = getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(sendIntent);
				}
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// The repeat options need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
				handled = false;
				break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			return handled;
		}
		return true;
	}

	/**
	 * Share is always shown as an action when enabled. The refresh item is kept only for
	 * expandable playlists, and a spinner requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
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
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The item id is the track index and the group id the action chosen in populateContextMenu;
	 * items with id -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		boolean handled = false;
		int trackIndex = item.getItemId();

		if (trackIndex != -1) {
			Intent intent = null;

			switch (item.getGroupId()) {
				// The ringtone groups need write-settings access first and storage permission
				// after that; a missing grant starts the matching request flow.
				case 1:
					if (ringtoneMenuEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							setRingtoneWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					handled = true;
					break;
				case 2:
					if (notificationMenuEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							setRingtoneWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					handled = true;
					break;
				case 3:
					if (alarmMenuEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							setRingtoneWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					handled = true;
					break;
				case 6:
					if (playlist != null) {
						AudioItem menuItem = playlist.getItem(trackIndex);
						if (menuItem != null) {
							boolean isLiveStream = menuItem.source.isLiveStream();
							// pendingItem must be set before showDialog(3), because preparing
							// dialog 3 reads it to start the loader.
							pendingItem = menuItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 4:

					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem menuItem = playlist.getItem(trackIndex);
							if (menuItem != null) {
								String message = describeItem(menuItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, DefaultTextProvider.getText(this, defaultTextId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				// Retry calls the bound cache service directly or, when it is not bound, starts it
				// with a DOWNLOAD intent that has AUTOPLAY false.
				case 12:
					if (playlist != null) {
						AudioItem menuItem = playlist.getItem(trackIndex);
						if ((menuItem != null) && (menuItem.isCacheable()) && (!menuItem.source.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(menuItem.uri);
							} else {
								Intent cacheIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", menuItem.uri);
								cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				// Download builds a play intent for this track and a pending load intent for the
				// playlist manager, then gives the cache service a PendingIntent wrapping the play
				// intent so playback can start after the download. Each PendingIntent gets its own
				// request code from the generator, so the two are not merged into one.
				case 11:
					if (playlist != null) {
						AudioItem menuItem = playlist.getItem(trackIndex);
						if ((menuItem != null) && (menuItem.isCacheable()) && (!menuItem.source.isLiveStream())) {
							int autoPlayCode = RequestCodeGenerator.next();
							Playlist currentPlaylist = playlist;
							String trackTitle = menuItem.title;
							intent = new Intent("net.fenrito.dev.masterkicauburungjalak.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_MANAGER_PREFIX", Audio492284_PlaylistManager.getActionPrefix());
							if ((trackTitle != null) && (!trackTitle.isEmpty())) {
								intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TITLE", trackTitle);
							}
							Intent loadPlaylistIntent = Audio492284_PlaylistManager.createLoadIntent(this, "Audio492284_playlist.json");
							intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));

							PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayCode, intent, 0);
							if (autoPlayIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(menuItem.uri, false, true, autoPlayIntent);
								} else {
									Intent cacheIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", menuItem.uri);
									cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY", true);
									cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						final AudioItem menuItem = playlist.getItem(trackIndex);
						if (menuItem != null) {
							cacheService.cancelDownload(menuItem.uri);
						}
					}
					handled = true;
					break;
				case 19:
					if (playlist != null) {
						AudioItem menuItem = playlist.getItem(trackIndex);
						if (menuItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(menuItem.uri);
							} else {
								Intent cacheIntent = new Intent("net.fenrito.dev.masterkicauburungjalak.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.FROM_URI", menuItem.uri);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				// Rewind seeks the current track to 0 and resets its stored progress; for any
				// other track it only resets the stored progress, which needs the cache service.
				// The list is redrawn whenever something changed.
				case 18:
					{
						boolean playingCurrent = false;
						boolean changed = false;

						if ((audioService != null) && (playlist != null)) {
							playingCurrent = ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)));
							if (playingCurrent) {
								audioService.startIndex = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(trackIndex), 0);
								}
								changed = true;
							} else {
								if (cacheService != null) {
									cacheService.setProgress(playlist.getUri(trackIndex), 0);
									changed = true;
								}
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					handled = true;
					break;
				// Pause and stop act only when the chosen track is the service's current track in
				// this playlist.
				case 16:
					if ((audioService != null) && (playlist != null)) {
						boolean playingCurrent;

						playingCurrent = ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)));
						if (playingCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 17:
					if ((audioService != null) && (playlist != null)) {
						boolean playingCurrent = ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)));
						if (playingCurrent) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				// Play cached and stream both start the track through playTrack; the cache service
				// decides the source.
				case 14:
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
			}
		}
		if (handled) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Flags that the activity is being retained across a configuration change; onPause clears
		// it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Uses the same keys that onCreate restores. The dialog scroll offset is saved only while the
	 * info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View contentView = trackInfoView;

				View scrollView = contentView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Request codes 1, 2 and 3 set the ringtone, notification or alarm sound for pendingTrackIndex
	 * once storage is granted; the pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 is the return from the write-settings screen. With access granted, the
			// stored request goes on through setRingtoneWithPermission, which may still ask for
			// storage; without it the request is dropped.
			case 50:
				{
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
							setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
						}
					} else {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int controlId = view.getId();

			// Play hands this playlist to the service and plays its current index, or 0 when there
			// is no playlist.
			if (controlId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = ((playlist != null? playlist.getCurrentIndex() : 0));
					intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.fenrito.dev.masterkicauburungjalak.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (controlId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (controlId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (controlId == R.id.prev) {
				// Previous and next go through the service while it plays this playlist; otherwise
				// they only move the local selection and redraw the list.
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (controlId == R.id.next) {
				if (isPlayingCurrent()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (controlId == R.id.indicator_shuffle ) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (controlId == R.id.indicator_repeat) {
				// Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
				// a toast for each step.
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
