/*
 * Drives the cache entries of the Audio492314 context menu from end to end. Each test opens the
 * screen through the ScreenTestSupport rule, with a RadioServer on port 8765 serving
 * stubs/radio/files, and records every data source the shadow media player is handed. It then
 * picks entries on the jalak_1.wav row. The checks read the same cache map, registered under
 * audio_cache.dat in AudioCacheService, for both the file path and the downloaded flag. Setup must
 * register a null map before opening the screen, and restart repeats that after killing the
 * process so the map is read back from disk.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import radio.RadioServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio cache from screen 314, opened from the home screen with the stand-in radio server on
 * the port its arrays name: a remote track of its .m3u list downloaded and played, a download
 * cancelled, retried after an error, its cached copy played and deleted, and the cache map kept
 * across a restart of the app and synced with the files on the first open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ServiceCalls.class)
public class Audio492314CacheTest
{
    /** The row of jalak_1.wav, the first track of the list jalak.m3u. */
    private static final int ROW = 2;

    /**
     * This is the key of the row's track in the cache map. It must match port 8765 and the path
     * the list names, or getItem and getPath look up an entry that is not there.
     */
    private static final String URI = "http://localhost:8765/jalak_1.wav";

    @Rule
    public final ScreenTestSupport app = new ScreenTestSupport();

    /**
     * Holds every DataSource given to the shadow MediaPlayer, in order, as the provider set in
     * openTheScreen adds them. Tests compare the last element with the cached path to tell which
     * copy played.
     */
    private final List<DataSource> played = new ArrayList<>();

    private RadioServer radio;

    private Audio492314 screen;

    @Before
    public void openTheScreen() throws Exception
    {
        // The server is started before the screen opens, because opening the screen fetches the
        // remote list. aFailedDownloadIsRetried starts it again on this same port.
        radio = RadioServer.start(8765, new File("stubs/radio/files"));
        // The device's part: every source plays for 1 s, and external storage is mounted.
        ShadowMediaPlayer.setMediaInfoProvider(_source ->
        {
            played.add(_source);
            // Gives a duration of 1000 ms and a preparation delay of 0, so a source is prepared as
            // soon as the looper idles.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process: no cache map in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        screen = app.open(4);
    }

    @After
    public void closeTheScreen()
    {
        // Follows the lifecycle order pause, stop, destroy, and runs before the server stops, so
        // the screen is torn down while its source is still served.
        app.screen.pause().stop().destroy();
        radio.stop();
    }

    @Test
    public void eachRowOffersTheCacheEntriesThatApplyToIt()
    {
        // Row 0, the asset, offers no cache entries. Row 1, the live stream, offers only Stream.
        assertEquals(Arrays.asList(), cacheEntries(0));
        assertEquals(Arrays.asList("Stream"), cacheEntries(1));
        assertEquals(Arrays.asList("Download and play", "Stream"), cacheEntries(ROW));
        // Tapping the row makes it the playing track, which adds the Pause, Stop and Rewind
        // entries.
        tapRow(ROW);
        assertEquals(Arrays.asList("Download and play", "Stream", "Pause", "Stop", "Rewind"), cacheEntries(ROW));
        // Once external storage is removed, Download and play drops out and the playback entries
        // stay.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(Arrays.asList("Stream", "Pause", "Stop", "Rewind"), cacheEntries(ROW));
    }

    @Test
    public void aDownloadLandsInTheCacheAndPlays() throws Exception
    {
        // The checks below rely on pick idling until the download has finished and the cached copy
        // has started playing.
        pick(R.string.audio_context_menu_download);
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio/files/jalak_1.wav").toPath()), Files.readAllBytes(new File(path()).toPath()));
        // The last source played is the cached file path, not the remote URI.
        assertEquals(DataSource.toDataSource(path()), played.get(played.size() - 1));
        assertEquals("Jalak Gacor Pagi", app.shown(R.id.track_title));
    }

    @Test
    public void aQueuedDownloadIsCancelled()
    {
        // Cancelled before the downloader gets to it.
        screen.onContextItemSelected(ScreenTestSupport.item(menu(ROW), screen.getString(R.string.audio_context_menu_download)));
        pick(R.string.audio_context_menu_cancel_download);
        assertFalse(new File(path()).exists());
        // Nothing has played, because the download never reached the player.
        assertTrue(played.isEmpty());
        // A cancelled download is offered for retry, just as a failed one is.
        assertTrue(offers(R.string.audio_context_menu_retry));
    }

    @Test
    public void aFailedDownloadIsRetried() throws Exception
    {
        // With the server down, the download fails and the row offers Retry.
        radio.stop();
        pick(R.string.audio_context_menu_download);
        assertTrue(offers(R.string.audio_context_menu_retry));
        // The server must come back on 8765, because the cached URI names that port.
        radio = RadioServer.start(8765, new File("stubs/radio/files"));
        pick(R.string.audio_context_menu_retry);
        assertTrue(new File(path()).exists());
        assertTrue(offers(R.string.audio_context_menu_play_cached));
    }

    @Test
    public void theCachedCopyIsPlayed()
    {
        pick(R.string.audio_context_menu_download);
        // Playing the asset first means the last played source can match the cached path only if
        // Play cached played it.
        tapRow(0);
        pick(R.string.audio_context_menu_play_cached);
        assertEquals(DataSource.toDataSource(path()), played.get(played.size() - 1));
    }

    @Test
    public void theCachedCopyIsDeleted()
    {
        pick(R.string.audio_context_menu_download);
        // The path is kept from before the delete so the same file can be checked afterwards.
        String path = path();
        pick(R.string.audio_context_menu_delete_cached);
        assertFalse(new File(path).exists());
        assertFalse(offers(R.string.audio_context_menu_play_cached));
        assertTrue(offers(R.string.audio_context_menu_download));
    }

    @Test
    public void theCacheMapIsKeptAcrossARestart()
    {
        pick(R.string.audio_context_menu_download);
        // The reopened screen reads the map that was saved before the kill, so both cached entries
        // are still offered.
        restart();
        assertTrue(offers(R.string.audio_context_menu_play_cached));
        assertTrue(offers(R.string.audio_context_menu_delete_cached));
        // A copy gone while the app was away loses its downloaded flag on the first open.
        new File(path()).delete();
        // This second open finds the file gone, and the entry must lose its downloaded flag.
        restart();
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").getItem(URI).downloaded);
    }

    /** The app's process is killed and screen 314 opened again from the home screen. */
    private void restart()
    {
        app.screen.pause().stop().destroy();
        app.killProcess();
        // Clears the map held in memory, as a new process would, so the next open loads the map
        // from disk.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        screen = app.open(4);
    }

    /** Where the cache keeps its copy of jalak_1.wav. */
    private static String path()
    {
        return AudioCacheService.getCacheMap("audio_cache.dat").getPath(URI);
    }

    /** The context menu a long press on row _row opens. */
    private Menu menu(int _row)
    {
        // _row indexes the RecyclerView's attached child views, not adapter positions.
        return ScreenTestSupport.contextMenu(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(_row));
    }

    /** The titles of the cache entries (groups 11 to 19) a long press on row _row offers. */
    private List<String> cacheEntries(int _row)
    {
        Menu menu = menu(_row);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
        {
            // Items keep menu order, so the expected lists are compared in that order.
            if (menu.getItem(i).getGroupId() >= 11)
            {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    private boolean offers(int _title)
    {
        // Matches on the resolved title text of the entry, not on its id.
        return cacheEntries(ROW).contains(screen.getString(_title));
    }

    private void tapRow(int _row)
    {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(_row).performClick();
        // Idling after the click lets the playback that the tap starts settle before the next
        // check.
        app.idle();
    }

    /** Long-presses the jalak_1.wav row and picks the entry _title, then idles. */
    private void pick(int _title)
    {
        app.contextItem(ROW, _title);
    }
}
