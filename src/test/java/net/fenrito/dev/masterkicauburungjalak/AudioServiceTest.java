/*
 * Drives AudioService under Robolectric by calling onStartCommand with the same intents the
 * screens send, then checks the local broadcasts it emits. setUp does three things: it makes every
 * MediaPlayer source a 1000 ms track, records each player shadow as it is created so a test can
 * fire its error listener, and turns each broadcast into one string in events. Every helper that
 * sends an intent then idles the main looper, so playback callbacks and broadcasts arrive before
 * take() drains events. Each step therefore runs in the order play or send, then take, then
 * assert.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService playing screen 281's two asset tracks through the intents the screens send, as
 * its broadcasts report it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix of every action, extra and broadcast name used here; the receiver strips P +
     * "broadcast." to keep only the short name.
     */
    private static final String P = "net.fenrito.dev.masterkicauburungjalak.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One entry per broadcast, in order of arrival; take() copies and clears it, so each assertion
     * sees only what came since the last take.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Every player shadow in creation order; the last one belongs to the track prepared most
     * recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Kept so tearDown can destroy the same service instance the tests drive.
     */
    private ServiceController<AudioService> controller;

    private AudioService service;

    /**
     * The service moves this same object, so tests read its index and player state directly.
     */
    private Playlist playlist;

    /**
     * Incremented before each onStartCommand so every start carries a new id, as the system would
     * give.
     */
    private int startId;

    @Before
    public void setUp()
    {
        // The host's part: every data source is a 1 s track, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((_player, _shadow) -> players.add(_shadow));
        IntentFilter filter = new IntentFilter();
        // With the default category added below, the filter also matches broadcasts that carry
        // that category.
        for(String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context _context, Intent _intent)
            {
                String action = _intent.getAction().substring((P + "broadcast.").length());
                // ERROR broadcasts contribute their message and the others their state extra; one
                // without the extra, such as TRACK_CHANGED, is recorded by its short name, which
                // is why the expected lists mix "Playing" with "TRACK_CHANGED".
                String extra = _intent.getStringExtra(P + ("ERROR".equals(action) ? "extra.ERROR_MESSAGE" : "extra.STATE"));
                events.add(extra == null ? action : extra);
            }
        }, filter);
        // Only created, never started; the tests call onStartCommand themselves.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // As a screen builds a list that needs no expanding, and hands it to the service.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio492281/playlist_926435_341420_492281";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The four arrays give the screen's track files, titles, descriptions and types, one entry
        // per track.
        playlist = expander.fromResources(app, R.array.Audio492281_track_files, R.array.Audio492281_track_titles,
                R.array.Audio492281_track_descriptions, R.array.Audio492281_track_types).build();
        // A PLAY that carries PLAYLIST_ID names the list by this value, as
        // downloadAndPlayLoadsThePlaylistByItsId checks.
        playlist.id = P + "Audio492281";
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown()
    {
        controller.destroy();
    }

    @Test
    public void playsPausesAndStepsThroughTheList()
    {
        play(0);
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Playing"), take());
        assertEquals("Jalak Bali Gacor", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
        // 1000 is the duration the media info provider gives every source.
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        send(service.getPauseAction());
        // A PLAY for the index that is paused yields no Preparing or TRACK_CHANGED, only Paused
        // then Playing.
        play(0);
        assertEquals("a paused track resumes", Arrays.asList("Paused", "Playing"), take());

        send(service.getNextAction());
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Playing"), take());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        send(service.getPreviousAction());
        assertEquals(0, playlist.getCurrentIndex());
        // Drops the broadcasts of the step back, so the next assertion starts empty.
        take();

        // Repeat off: the first track leads to the second, the last one to Stopped.
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        finishTrack();
        // These events come from both finishes: the first prepares and plays track 1, and the
        // second ends the last track and stops.
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Playing", "Stopped"), take());
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatAndShuffleDecideTheNextTrack()
    {
        // Index 1 is the last of the two tracks, so ONE_TRACK is the only mode that keeps it there
        // after it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track, index 1, back to 0.
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());

        // With repeat off there is nothing after the last track, except in a shuffled order
        // that starts with it.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(1);
        // Next on the last track with repeat off leaves the index unchanged at 1.
        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getNextAction());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayerErrorStopsBeforeItIsReported()
    {
        play(0);
        take();
        // Fires the error listener of the player of the current track.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The message names the track by the same text as getNowPlayingText.
        assertEquals(Arrays.asList("Stopped", "Unable to play Jalak Bali Gacor"), take());
    }

    /**
     * Download and play: the PLAY names the playlist by id and carries its manager's load intent.
     * Without a saved playlist the wait ends in an error; with one, the track is played.
     */
    @Test
    public void downloadAndPlayLoadsThePlaylistByItsId()
    {
        // Without a list the service has to obtain one through the load intent the PLAY carries.
        service.setPlaylist(null);
        Intent play = downloadAndPlay();
        service.onStartCommand(play, 0, ++startId);
        runStartedManager();
        // No saved file exists yet, so the service stops and reports that it has no playlist.
        assertEquals(Arrays.asList("Stopped", "No playlist"), take());

        Audio492281_PlaylistManager.setLoadedPlaylist(playlist);
        Intent save = new Intent(Audio492281_PlaylistManager.getActionPrefix() + "action.SAVE");
        save.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio492281_playlist.json");
        // Saves under the same file name the load intent reads, so the second PLAY finds it.
        Robolectric.buildIntentService(Audio492281_PlaylistManager.class, save).create().handleIntent();

        service.onStartCommand(downloadAndPlay(), 0, ++startId);
        runStartedManager();
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Playing"), take());
        assertEquals(P + "Audio492281", service.getPlaylist().id);
        // The index comes from the TRACK_INDEX extra of 1, not from the saved list.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    private Intent downloadAndPlay()
    {
        // An explicit component on the service, as a screen builds it.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", P + "Audio492281");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio492281_PlaylistManager.getActionPrefix());
        // Wraps the manager's load intent so the service can start it later; request code 1.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio492281_PlaylistManager.createLoadIntent(app, "Audio492281_playlist.json"), 0));
        return play;
    }

    /**
     * Runs the manager the service started, as the system would.
     */
    private void runStartedManager()
    {
        // The intent the service started through the pending intent; the manager is built around
        // it and handles it at once.
        Intent load = Shadows.shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio492281_PlaylistManager.class, load).create().handleIntent();
        // Delivers the manager's broadcast to the service and the service's broadcasts to the
        // receiver.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int _index)
    {
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(P + "extra.TRACK_INDEX", _index);
        service.onStartCommand(play, 0, ++startId);
        // Idling after every start lets prepare, play and the broadcasts complete before the
        // caller asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String _action)
    {
        service.onStartCommand(new Intent(_action), 0, ++startId);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack()
    {
        // Advances the clock by exactly the 1000 ms the provider gives each track, enough for the
        // current one to end.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private List<String> take()
    {
        // Idles first so broadcasts still pending are part of what is taken.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }
}
