/*
 * Sends LOAD, SAVE, EXPAND and CANCEL intents to the generated playlist managers and records their
 * local broadcasts as "NAME" or "NAME STATUS". Most intents run through run(), which builds a
 * fresh IntentService and handles the intent on the test thread. The cancel test instead runs
 * onHandleIntent on its own thread, so a CANCEL can arrive while an EXPAND is blocked on its HTTP
 * fetch. serve() opens a server on localhost:8765 that answers jalak.m3u after a caller-given
 * delay, and stopServer closes it after each test.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' LOAD, SAVE and CANCEL, sent as the screens send them and read back from
 * their broadcasts: screen 269's saved list missing, stale or malformed, an EXPAND of screen
 * 314's list cancelled while its .m3u entry is fetched, and the player told of the expanded list.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix of every manager extra; STATUS under it is what the receiver appends.
     */
    private static final String EXTRA = "net.fenrito.dev.masterkicauburungjalak.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    private final List<String> events = new ArrayList<>();

    /**
     * Set by serve(); null in tests that need no server.
     */
    private HttpServer server;

    @After
    public void stopServer()
    {
        if(server != null)
        {
            server.stop(0);
        }
    }

    @Test
    public void loadReportsAMissingAStaleAndAMalformedFile() throws Exception
    {
        listen(Audio492269_PlaylistManager.getActionPrefix());
        // No file has been saved yet, so even a one-day limit (86,400,000 ms) gives NOT_FOUND.
        run(Audio492269_PlaylistManager.class, load("Audio492269", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), take());

        Audio492269_PlaylistManager.setCurrentPlaylist(skeleton("Audio492269"));
        Intent save = new Intent(Audio492269_PlaylistManager.getActionPrefix() + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", "Audio492269_playlist.json");
        run(Audio492269_PlaylistManager.class, save);
        // The 20 ms wait makes the saved file older than the 10 ms limit of the next LOAD, hence
        // STALE.
        Thread.sleep(20);
        run(Audio492269_PlaylistManager.class, load("Audio492269", 10L));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE"), take());

        // Overwrites the saved file with a JSON object that is cut off after its first key.
        try(FileOutputStream out = app.openFileOutput("Audio492269_playlist.json", Context.MODE_PRIVATE))
        {
            out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        }
        run(Audio492269_PlaylistManager.class, load("Audio492269", 0L));
        // Even with a limit of 0 the truncated file reports ERROR_LOADING, not STALE.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), take());
    }

    @Test
    public void cancelStopsAnExpandUnderWay() throws Exception
    {
        // requested opens once the server has the request; answer holds the reply back until
        // CANCEL has been sent.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        serve(() ->
        {
            requested.countDown();
            answer.await(10, TimeUnit.SECONDS);
        });
        listen(Audio492314_PlaylistManager.getActionPrefix());
        Audio492314_PlaylistManager.setLoadedPlaylist(skeleton("Audio492314"));
        Audio492314_PlaylistManager manager = Robolectric.buildIntentService(Audio492314_PlaylistManager.class).create().get();
        // A thread of its own, because onHandleIntent blocks on the fetch and the test thread must
        // send CANCEL meanwhile.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand314()));
        worker.start();
        // Guarantees the EXPAND is mid-fetch, not before or after it, when CANCEL arrives.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Delivered through onStartCommand on the test thread while the worker is still inside
        // onHandleIntent.
        manager.onStartCommand(new Intent(Audio492314_PlaylistManager.ACTION_CANCEL), 0, 1);
        answer.countDown();
        // Waits up to 10 s for the worker to finish after the reply is released.
        worker.join(10000);
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), take());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio492314_PlaylistManager.getStatus(app));

        // An EXPAND queued behind the CANCEL is reported cancelled once.
        manager.onHandleIntent(expand314());
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), take());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio492314_PlaylistManager.getStatus(app));
    }

    @Test
    public void thePlayerTakesTheExpandedList() throws Exception
    {
        // No delay: the .m3u entry is answered at once so the EXPAND completes.
        serve(() -> {});
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService player = controller.get();
        Playlist skeleton = skeleton("Audio492314");
        player.setPlaylist(skeleton);
        Audio492314_PlaylistManager.setLoadedPlaylist(skeleton);
        run(Audio492314_PlaylistManager.class, expand314());
        take();
        // The manager replaces its loaded list with the expanded one.
        Playlist expanded = Audio492314_PlaylistManager.getLoadedPlaylist();
        assertTrue(expanded.size() > 0);
        // The player holds the very instance the manager loaded, not just an equal list.
        assertSame(expanded, player.getPlaylist());
        controller.destroy();
    }

    /**
     * The list a screen hands its manager before EXPAND.
     */
    private Playlist skeleton(String _screen)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // For "Audio492314", substring(5) is "492314", giving
        // "Audio492314/playlist_926435_341420_492314".
        expander.path = _screen + "/playlist_926435_341420_" + _screen.substring(5);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.id = "net.fenrito.dev.masterkicauburungjalak." + _screen;
        return expander.build();
    }

    private Intent expand314()
    {
        return expand("Audio492314", R.array.Audio492314_track_files, R.array.Audio492314_track_titles,
                R.array.Audio492314_track_descriptions, R.array.Audio492314_track_types);
    }

    private static Intent expand(String _screen, int _files, int _titles, int _descriptions, int _types)
    {
        // The action is built from the screen name, so each manager receives only its own EXPAND.
        Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak." + _screen + ".PlaylistManager.action.EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", _files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", _titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", _descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", _types);
        intent.putExtra(EXTRA + "FILENAME", _screen + "_playlist.json");
        // The expanded list is written to FILENAME once expanding succeeds.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Intent load(String _screen, long _maxAge)
    {
        Intent intent = new Intent("net.fenrito.dev.masterkicauburungjalak." + _screen + ".PlaylistManager.action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", _screen + "_playlist.json");
        // The age limit LOAD applies to the saved file, in milliseconds.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", _maxAge);
        return intent;
    }

    private static void run(Class<? extends android.app.IntentService> _manager, Intent _intent)
    {
        // A new manager instance each call; the intent is handled synchronously before this
        // returns.
        Robolectric.buildIntentService(_manager, _intent).create().handleIntent();
    }

    private void listen(String _prefix)
    {
        IntentFilter filter = new IntentFilter();
        for(String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(_prefix + "broadcast." + name);
        }
        // Lets broadcasts carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context _context, Intent _intent)
            {
                String name = _intent.getAction().substring((_prefix + "broadcast.").length());
                String status = _intent.getStringExtra(EXTRA + "STATUS");
                // The status extra is appended when present, e.g. "PLAYLIST_NOT_LOADED STALE";
                // otherwise only the name, e.g. "PLAYLIST_SAVED".
                events.add(status == null ? name : name + " " + status);
            }
        }, filter);
    }

    private List<String> take()
    {
        // Idles first so broadcasts still pending are part of the result.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    interface Delay
    {
        void await() throws InterruptedException;
    }

    /**
     * Serves a jalak.m3u on localhost:8765 once the delay is over: the stand-in radio server
     * cannot hold an answer back while CANCEL is sent.
     */
    private void serve(Delay _delay) throws Exception
    {
        // A fixed port, 8765, because the entry in the screen's list names it; a second serve() in
        // one test would fail to bind it.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/jalak.m3u", _exchange ->
        {
            try
            {
                _delay.await();
            }
            catch(InterruptedException e)
            {
                // Restores the interrupt flag and still sends the answer, so the fetching side is
                // never left without a reply.
                Thread.currentThread().interrupt();
            }
            byte[] body = "jalak_1.wav\n".getBytes(StandardCharsets.UTF_8);
            _exchange.sendResponseHeaders(200, body.length);
            _exchange.getResponseBody().write(body);
            _exchange.close();
        });
        server.start();
    }
}
