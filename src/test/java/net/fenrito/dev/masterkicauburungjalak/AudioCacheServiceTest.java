/*
 * Tests AudioCacheService directly, without a screen. Each test builds the service with
 * Robolectric, reaches it through its binder, and drives download, cancel, delete, merging and
 * switching between map files against a RadioServer on a free port. await pulls each recorded
 * start intent, builds the named service once, and delivers the intent with a rising start id
 * while idling the main looper. It repeats this until a condition holds or 10 s pass. The services
 * map shared by bindCache, await and saveMapFile lets later intents reach the same instance, and
 * every service in it is destroyed after each test.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import radio.RadioServer;

/**
 * The cache service's jobs against the stand-in radio server. The test plays the system's part:
 * it runs every service the app starts, as Robolectric only records them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Package prefix shared by the service's actions, extras and broadcast names.
     */
    private static final String P = "net.fenrito.dev.masterkicauburungjalak.";

    /**
     * One server is shared by all tests. Port 0 lets it take a free port, which url reads back.
     */
    private static RadioServer server;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Services created so far, keyed by class name. await delivers started intents to these
     * instances instead of building new ones.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Start ids passed to startCommand, increased before each delivery so every delivery gets a
     * new id.
     */
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception
    {
        server = RadioServer.start(0, new File("stubs/radio/files"));
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    @Before
    public void mountStorage()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process: no cache map is registered yet.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Both map files the tests switch between are cleared, so no map carries over from an
        // earlier test.
        AudioCacheService.registerCacheMap("Audio492314_cache.dat", null);
    }

    @After
    public void stopServices()
    {
        for (ServiceController<? extends Service> controller : services.values())
        {
            controller.destroy();
        }
    }

    @Test
    public void downloadLandsOnDiskAndDeleteRemovesIt() throws Exception
    {
        AudioCacheService cache = bindCache();
        String uri = url("/jalak_2.wav");
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        // The DOWNLOAD intent is only delivered inside await, and the wait ends at DOWNLOADED.
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getPath(uri));
        assertTrue(cache.getItem(uri).downloaded);
        assertArrayEquals(Files.readAllBytes(new File("stubs/radio/files/jalak_2.wav").toPath()), Files.readAllBytes(file.toPath()));
        // A copy already cached starts no download, so the service leaves the foreground.
        assertTrue(cache.download(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        await(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile()
    {
        AudioCacheService cache = bindCache();
        // /live keeps sending data, so the download is still running when cancel arrives.
        String uri = url("/live");
        assertTrue(cache.download(uri));
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getPath(uri)).exists());
        // Neither the finished file nor its .part file is left behind.
        assertFalse(new File(cache.getPath(uri) + ".part").exists());
    }

    @Test
    public void aMissingFileEndsInError()
    {
        AudioCacheService cache = bindCache();
        List<Intent> errors = broadcasts("ERROR");
        // The server has no such file, and the 404 it answers with shows up in the error message.
        String uri = url("/missing.wav");
        cache.download(uri);
        await(() -> !errors.isEmpty());
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        assertEquals(uri, errors.get(0).getStringExtra(P + "extra.FILE"));
        String message = errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("404"));
        assertFalse(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void mergeAndDeleteTakesInTheScreensOwnFile()
    {
        String uri = url("/jalak_1.wav");
        // The map is written through a separate service, so the merge below has to read it from
        // disk.
        saveMapFile("Audio492314_cache.dat", uri, 7);
        AudioCacheService cache = bindCache();
        cache.selectFile("audio_cache.dat");
        cache.mergeAndDelete("Audio492314_cache.dat");
        // Waits until the entry carries the saved progress of 7 and the merged file has been
        // deleted.
        await(() -> cache.getItem(uri).progress == 7 && !app.getFileStreamPath("Audio492314_cache.dat").exists());
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(uri).state);
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile()
    {
        AudioCacheService cache = bindCache();
        List<Intent> downloaded = broadcasts("DOWNLOADED");
        List<Intent> notFound = broadcasts("ERROR");
        String uri = url("/jalak_1.wav");
        cache.selectFile("audio_cache.dat");
        // Waits for the ERROR broadcast that follows selecting audio_cache.dat before going on.
        await(() -> !notFound.isEmpty());
        cache.download(uri);
        // The map is switched while the download runs. The finished download must be recorded in
        // audio_cache.dat, not in the newly selected map.
        cache.selectFile("Audio492314_cache.dat");
        await(() -> !downloaded.isEmpty());
        assertFalse(cache.hasItem(uri));

        // The first service is destroyed and the map forgotten, so the new service reads
        // audio_cache.dat from disk and must find the copy cached.
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService next = bindCache();
        next.selectFile("audio_cache.dat");
        await(() -> next.isCached(uri));
        assertTrue(new File(next.getPath(uri)).exists());
    }

    @Test
    public void aDownloadFailingAfterASwitchIsReleased()
    {
        AudioCacheService cache = bindCache();
        List<Intent> notFound = broadcasts("ERROR");
        cache.selectFile("audio_cache.dat");
        await(() -> !notFound.isEmpty());
        String uri = url("/missing.wav");
        cache.download(uri);
        cache.selectFile("Audio492314_cache.dat");
        // Once the failed download is no longer pending, the service must have left the
        // foreground.
        await(() -> !cache.isPendingDownload(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aChangeDuringASaveIsSavedAgain() throws Exception
    {
        AudioCacheService cache = bindCache();
        List<Intent> notFound = broadcasts("ERROR");
        cache.selectFile("audio_cache.dat");
        await(() -> !notFound.isEmpty());
        String uri = url("/jalak_1.wav");
        cache.setState(uri, CacheItem.CacheState.STOPPED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        // The intent is delivered by hand rather than through await, so the saver intent it starts
        // stays queued for the next line.
        services.get(AudioCacheService.class.getName()).withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
        Intent save = shadowOf(app).getNextStartedService();
        Thread.sleep(5);
        // The saver writes the map; the change comes before its SAVED reaches the service.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
        cache.setState(uri, CacheItem.CacheState.PAUSED);
        Thread.sleep(5);
        // Idling the main looper delivers the saver's reply after the change has been made.
        shadowOf(Looper.getMainLooper()).idle();
        services.remove(AudioCacheService.class.getName()).destroy();
        // After the destroy, the next started service must be another AudioCacheSaver run for the
        // unsaved change.
        Intent saveAgain = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saveAgain.getComponent().getClassName());
    }

    /**
     * Writes a map file holding one stopped entry through a service of its own, then forgets the
     * map as a new process would.
     */
    private void saveMapFile(String _filename, String _uri, int _progress)
    {
        AudioCacheService cache = bindCache();
        cache.selectFile(_filename);
        cache.setState(_uri, CacheItem.CacheState.STOPPED);
        cache.setProgress(_uri, _progress);
        List<Intent> saved = broadcasts("SAVED");
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        await(() -> !saved.isEmpty());
        services.remove(AudioCacheService.class.getName()).destroy();
        // Forgets the map, so the next bindCache reads it from the file.
        AudioCacheService.registerCacheMap(_filename, null);
    }

    /**
     * Collects the AudioCache broadcasts of the given name from now on.
     */
    private List<Intent> broadcasts(String _name)
    {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast." + _name);
        // Added so that broadcasts carrying the default category match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context _context, Intent _intent)
            {
                received.add(_intent);
            }
        }, filter);
        // LocalBroadcastManager fills the list on the main looper, so it only grows while await
        // idles that looper.
        return received;
    }

    private String url(String _path)
    {
        return "http://localhost:" + server.getPort() + _path;
    }

    /**
     * A created AudioCacheService, reached through the binder its onBind returns. Intents sent to
     * AudioCacheService go to it from now on.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService bindCache()
    {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        // The binder holds the service in serviceRef, so the test calls its methods directly.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    /**
     * Runs the main looper and the services the app started until _condition holds.
     */
    @SuppressWarnings("unchecked")
    private void await(BooleanSupplier _condition)
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (!_condition.getAsBoolean())
        {
            // Fails after 10 s instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
            {
                String name = started.getComponent().getClassName();
                // A service class is built and created only on its first intent, and the same
                // instance takes every later intent.
                if (!services.containsKey(name))
                {
                    try
                    {
                        services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
                    }
                    catch (ClassNotFoundException e)
                    {
                        throw new AssertionError(e);
                    }
                }
                services.get(name).withIntent(started).startCommand(0, ++startId);
            }
            // Idling delivers local broadcasts and posted work, and the short sleep gives the
            // service's background threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
