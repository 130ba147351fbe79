/*
 * Exercises screen Audio492314 as a whole: its list of four rows, the playlist manager's load,
 * expand and save cycle, playback of the asset, a remote track and the live stream, the track-info
 * dialog, sharing, repeat and shuffle, and the ringtone entry. A RadioServer on port 8765 serves
 * stubs/radio/files for every test, and the media player shadow reports every source as a 1 s
 * track. Each test opens the screen itself, because some of them register shadow metadata before
 * opening. Manager actions are read back from the intents the rule records as started, and dialogs
 * are looked up by id through the activity shadow.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import radio.RadioServer;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Screen 314 opened from the home screen, with the stand-in radio server on the port its track
 * arrays name: its list of an asset, a live stream and a .m3u list of two remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
// A screen tall enough to show the whole list.
@Config(shadows = ScreenTestSupport.ServiceCalls.class, qualifiers = "h720dp")
public class Audio492314Test
{
    /**
     * This is the prefix of the playlist manager's intent actions. managerActions strips it,
     * leaving names such as LOAD, EXPAND and SAVE.
     */
    private static final String MANAGER = "net.fenrito.dev.masterkicauburungjalak.Audio492314.PlaylistManager.action.";

    @Rule
    public final ScreenTestSupport support = new ScreenTestSupport();

    /**
     * Holds the server directories that restartRadioWithList creates, and they are deleted after
     * each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private RadioServer radio;

    private Audio492314 screen;

    @Before
    public void startRadio() throws Exception
    {
        // Port 8765 is the one the screen's track list names, so tests that stop the server start
        // it again on the same port.
        radio = RadioServer.start(8765, new File("stubs/radio/files"));
        // The host's part: every data source is a 1 s track, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopRadio()
    {
        radio.stop();
    }

    @Test
    public void theListIsExpandedAndSavedOnFirstStartThenLoadedFromTheFile()
    {
        screen = support.open(4);
        // On first start the manager loads and then expands the .m3u from the server, which gives
        // the two remote rows after the asset and the live stream.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        assertEquals(Arrays.asList("Jalak Radio Gacor", "Radio Kicau Live", "Jalak Gacor Pagi", "Jalak Ngerol Sore"),
                rows());
        assertEquals(PlaylistStatus.SAVED, Audio492314_PlaylistManager.getStatus(screen));
        // The saved list lands in the app's files directory under Audio492314_playlist.json.
        assertTrue(screen.getFileStreamPath("Audio492314_playlist.json").exists());

        // Left and come back to, and then opened anew: read from the file, saved again.
        radio.stop();
        // Clearing the recorded intents means the next check sees only what leaving and coming
        // back started.
        support.started.clear();
        support.screen.pause().stop();
        support.idle();
        support.screen.restart().start().resume();
        support.idle();
        // Stopping saves the list. Coming back loads it from the file and saves again without
        // expanding, so the stopped server is not needed.
        assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), managerActions());
        support.screen.pause().stop().destroy();
        support.started.clear();
        // A fresh screen also loads from the file instead of expanding, and it still shows all
        // four rows.
        screen = support.open(4);
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions());
        assertEquals(4, rows().size());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception
    {
        screen = support.open(4);
        // The new list names only jalak_2.wav, so a refresh leaves three rows: the asset, the live
        // stream and one remote track.
        restartRadioWithList("http://localhost:8765/jalak_2.wav\n");
        Menu menu = ScreenTestSupport.optionsMenu(screen);
        MenuItem refresh = menu.findItem(R.id.refresh);
        support.started.clear();
        // Before the looper idles, the refresh item shows an action view as its spinner. The view
        // is removed once the expand has finished.
        screen.onOptionsItemSelected(refresh);
        assertNotNull("the spinner turns while the list is expanded", refresh.getActionView());
        support.idle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("EXPAND"), managerActions());
        assertEquals(3, rows().size());
    }

    @Test
    public void playsTheAssetARemoteTrackAndTheLiveStream()
    {
        screen = support.open(4);
        // play taps the row and idles, and the 1 s track shows its total time as 0:01.
        play(0);
        assertEquals("Jalak Radio Gacor", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        play(2);
        assertEquals("Jalak Gacor Pagi", text(R.id.track_title));
        play(1);
        assertEquals("Radio Kicau Live", text(R.id.track_title));
        assertEquals("a live stream has no length", "0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // From the live stream at row 1, prev goes to row 0 and next goes back to row 1.
        support.tap(R.id.prev);
        assertEquals("Jalak Radio Gacor", text(R.id.track_title));
        support.tap(R.id.next);
        assertEquals("Radio Kicau Live", text(R.id.track_title));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStatusOfItsServer() throws Exception
    {
        screen = support.open(4);
        // The socket stays open while the info is fetched, so the server counts one listener.
        // try-with-resources closes it afterwards.
        try (Socket listener = listen())
        {
            support.contextItem(1, R.string.audio_context_menu_track_info);
        }
        // The title joins the row title and the stream's current song, jalak_1.wav, with a blank
        // line between them.
        assertEquals("Radio Kicau Live\n\njalak_1.wav", dialogText(R.id.title_text));
        assertEquals("Online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals("Siaran kicau langsung", dialogText(R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusPageCannotBeReadIsShownByItsTitleAndNotAskedAgain() throws Exception
    {
        screen = support.open(4);
        // With the server down, the status page cannot be read, so the shoutcast view is hidden.
        radio.stop();
        support.contextItem(1, R.string.audio_context_menu_track_info);
        assertEquals("Radio Kicau Live", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());

        // Back up, but not asked again, even by the screen made anew on a turn of the device.
        radio = RadioServer.start(8765, new File("stubs/radio/files"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // recreate builds a new Audio492314, as a turn of the device would. The checks below
        // expect the failed lookup to be remembered across that new instance.
        screen = (Audio492314) support.screen.recreate().get();
        support.idle();
        support.contextItem(1, R.string.audio_context_menu_track_info);
        assertEquals("Radio Kicau Live", dialogText(R.id.title_text));
        assertEquals(View.GONE, dialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfARemoteTrackShowsItsTags()
    {
        // The host's part: the tags the device's decoder would read from the file.
        DataSource file = DataSource.toDataSource("http://localhost:8765/jalak_2.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jalak Suren");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        screen = support.open(4);
        support.contextItem(3, R.string.audio_context_menu_track_info);
        assertEquals("Jalak Ngerol Sore", dialogText(R.id.title_text));
        assertEquals("Jalak Suren", dialogText(R.id.artist_text));
        assertEquals("2019", dialogText(R.id.year_text));
        // No album was added, so the album view is hidden.
        assertEquals(View.GONE, dialog().findViewById(R.id.album_text).getVisibility());
    }

    /**
     * CompressedAssets is added for this test alone, so the asset cannot be opened.
     */
    @Test
    @Config(shadows = {ScreenTestSupport.ServiceCalls.class, ScreenTestSupport.CompressedAssets.class})
    public void anAssetThatCannotBeOpenedShowsItsTitleAndAProgressDialogWithoutATrackGoes()
    {
        screen = support.open(4);
        support.contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Jalak Radio Gacor", dialogText(R.id.title_text));
        assertEquals("Kicau jalak", dialogText(R.id.description_text));
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));

        // As a restore brings the progress dialog back after its lookup has already answered.
        shadowOf(screen).getDialogById(2).dismiss();
        // Showing dialog 3 again after its lookup has answered must end in the toast and leave no
        // dialog 3.
        screen.showDialog(3);
        support.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void sharesAListedTrackAndTheOneThatPlays()
    {
        screen = support.open(4);
        // The share text for a listed row ends with its URI.
        support.contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio Kicau Live http://localhost:8765/live", sharedText());
        play(0);
        // The options menu's share item shares the playing asset, and its text carries no URI.
        support.select(R.id.share);
        assertEquals("Listening to Jalak Radio Gacor", sharedText());
    }

    @Test
    public void repeatPlaysTheTrackAgainAndShuffleIsKept()
    {
        screen = support.open(4);
        // The toast confirms that repeat is set to the current song.
        support.tap(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        play(0);
        // Advancing by the 1 s length ends the track. With repeat on, the same track plays again
        // and the pause button stays visible.
        support.advance(1000);
        assertEquals("Jalak Radio Gacor", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        support.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        support.screen.pause().stop().destroy();
        // Both modes survive a destroy and a fresh open, and they show as checked items of the
        // options menu.
        screen = support.open(4);
        Menu menu = ScreenTestSupport.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void setsTheAssetAsRingtoneAndRefusesTheLiveStream()
    {
        // The device's part: mounted storage and the user's grants.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = support.open(4);
        // The permission is granted after the screen opens and before the ringtone entry is
        // picked.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        support.contextItem(1, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        // A refused live stream starts no SetRingtoneService.
        assertNull(support.lastStarted(SetRingtoneService.class));

        support.contextItem(0, R.string.audio_context_menu_ringtone);
        // Picking the asset leaves a default ringtone URI set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    private void restartRadioWithList(String _list) throws Exception
    {
        radio.stop();
        // The fresh folder holds only jalak_2.wav and a jalak.m3u with the given text. The list it
        // serves can then differ from the stub files while the port stays 8765.
        File files = folder.newFolder();
        Files.copy(new File("stubs/radio/files/jalak_2.wav").toPath(), new File(files, "jalak_2.wav").toPath());
        Files.write(new File(files, "jalak.m3u").toPath(), _list.getBytes(StandardCharsets.UTF_8));
        radio = RadioServer.start(8765, files);
    }

    /** Connects to the stand-in's /live as another listener, once the stream has begun. */
    private static Socket listen() throws Exception
    {
        Socket socket = new Socket("localhost", 8765);
        socket.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        InputStream in = socket.getInputStream();
        // Returns only after the first newline, so the listener is counted before the track info
        // is requested.
        while (in.read() != '\n')
        {
            // The status line comes after the listener is counted.
        }
        return socket;
    }

    private List<String> managerActions()
    {
        List<String> actions = new ArrayList<>();
        for (Intent intent : support.started)
        {
            // Intents with a null action are skipped. The rest are kept in start order when their
            // action starts with MANAGER.
            if (intent.getAction() != null && intent.getAction().startsWith(MANAGER))
            {
                actions.add(intent.getAction().substring(MANAGER.length()));
            }
        }
        return actions;
    }

    private RecyclerView list()
    {
        return screen.findViewById(R.id.recycler);
    }

    private List<String> rows()
    {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // Only attached children are read, so rows off screen would be missed. The h720dp
            // qualifier keeps all four rows on screen.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void play(int _row)
    {
        list().getChildAt(_row).performClick();
        support.idle();
    }

    private String text(int _id)
    {
        return ((TextView) screen.findViewById(_id)).getText().toString();
    }

    /** The track-info dialog, which must be showing. */
    private Dialog dialog()
    {
        Dialog dialog = shadowOf(screen).getDialogById(2);
        // Fails the test when the dialog has been dismissed, so a dismissed dialog's views are not
        // read.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String dialogText(int _id)
    {
        return ((TextView) dialog().findViewById(_id)).getText().toString();
    }

    private String sharedText()
    {
        // Each call takes the next activity started from the screen, which uses up one share
        // intent.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
