/*
 * Drives screen Audio492281 under Robolectric and JUnit through the ScreenTestSupport rule, which
 * opens the screen and then taps controls, chooses option and context menu items, and lets
 * main-looper time pass. Each test starts from a freshly opened screen whose media player reports
 * every track as 60 s long and prepared at once, so the shown times and seek positions can be
 * predicted. Assertions read views, toasts, dialogs, started intents and the shared preferences
 * the screen writes its play modes to. Media tags and assets that fail to open are supplied
 * through Robolectric shadows.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static net.fenrito.dev.masterkicauburungjalak.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screen 281 (Jalak Bali) opened from the home screen and used as a person would: its list, the
 * music controls, seek, shuffle and repeat, share, track info (each of its callbacks
 * Audio492281_TrackInfoLoadedCallback, _ShowTrackInfoRunnable and _UnableToGetTrackInfoRunnable),
 * ringtones and "go to current track". Up goes through AndromoActivity alone
 * and is tested with screen 269.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ServiceCalls.class)
public class Audio492281Test
{
    /**
     * Asset folder of this screen's playlist. The track-info test opens its first track's
     * descriptor under it, and the ringtone test expects it as the service's folder extra.
     */
    private static final String FOLDER = "Audio492281/playlist_926435_341420_492281";

    /**
     * Every helper used here (open, tap, select, contextItem, idle, advance, lastStarted) acts
     * through this rule on the screen it opened.
     */
    @Rule
    public final ScreenTestSupport app = new ScreenTestSupport();

    private Audio492281 screen;

    @Before
    public void open()
    {
        // The host's part: every track is 60 s long and prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The value 1 yields this screen, as the assignment to an Audio492281 field shows. The
        // provider is set first so that every player the screen prepares gets the 60 s length.
        screen = app.open(1);
    }

    @Test
    public void listsTheTracksAndPlaysTheTappedOneWithTheControls()
    {
        // Counting through the adapter checks that both rows exist, whether or not they are laid
        // out.
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Jalak Bali Ngekek", text(row(1).findViewById(R.id.row_title)));
        // Taps row 1, and idle runs the queued work so title and total are set. 60000 ms is shown
        // as 1:00.
        row(1).performClick();
        app.idle();
        assertEquals("Jalak Bali Ngekek", text(screen.findViewById(R.id.track_title)));
        assertEquals("1:00", text(screen.findViewById(R.id.time_total)));
        // The time blinks while playing; paused, it shows steadily whichever blink tick came last.
        for (int tick = 0; tick < 4 && screen.findViewById(R.id.time_current).getVisibility() == View.VISIBLE; tick++)
        {
            app.advance(500);
        }
        // The loop stops once the current time is hidden, or after four 500 ms steps (2 s), so the
        // pause lands on a known blink state. The 1 s advance that follows then checks that the
        // time stays shown while paused.
        app.tap(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        app.advance(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // From row 1, prev goes to row 0 and next comes back. Next also leaves playback running,
        // as the visible pause control shows.
        app.tap(R.id.prev);
        assertEquals("Jalak Bali Gacor", text(screen.findViewById(R.id.track_title)));
        app.tap(R.id.next);
        assertEquals("Jalak Bali Ngekek", text(screen.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void draggingTheSeekBarMovesThePlayback()
    {
        row(0).performClick();
        app.idle();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, to seek to
        // 30 s of the 60 s track. Progress past 30000 after one more second shows that playback
        // went on from the new point.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        app.advance(1000);
        assertTrue(seekBar.getProgress() > 30000);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu()
    {
        // The screen keeps both modes in these preferences under the AudioActivity name, as
        // strings under PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences modes = screen.getSharedPreferences("net.fenrito.dev.masterkicauburungjalak.AudioActivity",
                Context.MODE_PRIVATE);
        app.tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        // The menu item overrides what the indicator set, turning SHUFFLE back to SEQUENTIAL.
        app.select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

        // One tap of the repeat indicator gives single-track repeat, and the menu item then moves
        // it to ALL_TRACKS.
        app.tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        app.select(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        // The options menu, built again here, must mirror both stored modes in its checked items.
        Menu menu = ScreenTestSupport.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu()
    {
        // With nothing played, the options share uses the app name. The context share on row 1
        // names that row, and once row 0 plays, the options share names row 0.
        app.select(R.id.share);
        assertEquals("Listening to Master Kicau Burung Jalak", sharedText());
        app.contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Jalak Bali Ngekek", sharedText());
        row(0).performClick();
        app.idle();
        app.select(R.id.share);
        assertEquals("Listening to Jalak Bali Gacor", sharedText());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAsset() throws Exception
    {
        // The host's part: the tags the decoder finds in the first asset.
        DataSource.setFileDescriptorTransform((_fd, _offset) -> "asset@" + _offset);
        // The transform turns any descriptor into "asset@" plus its offset. Tags stored under the
        // first asset's offset are therefore found when the screen opens that asset.
        long offset = screen.getAssets().openFd(FOLDER + "/bali_1.wav").getStartOffset();
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Made");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kicau Bali");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        // Title and description come from the list data and the other three fields from the tags.
        // The shoutcast line stays hidden for an asset track.
        app.contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Jalak Bali Gacor", text(info.findViewById(R.id.title_text)));
        assertEquals("Pak Made", text(info.findViewById(R.id.artist_text)));
        assertEquals("Kicau Bali", text(info.findViewById(R.id.album_text)));
        assertEquals("2019", text(info.findViewById(R.id.year_text)));
        assertEquals("Kicau jalak bali", text(info.findViewById(R.id.description_text)));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    @Config(shadows = {ScreenTestSupport.ServiceCalls.class, ScreenTestSupport.CompressedAssets.class})
    public void anAssetThatCannotBeOpenedGetsTheTitleOnlyDialog()
    {
        // With CompressedAssets added, the dialog falls back to title and description, hides the
        // tag fields, and leaves no pending item behind.
        app.contextItem(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Jalak Bali Ngekek", text(info.findViewById(R.id.title_text)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Jalak bali ngekek panjang", text(info.findViewById(R.id.description_text)));
        assertNull(screen.pendingItem);
    }

    @Test
    public void withNothingPendingTheProgressGoesWithAToast()
    {
        // As a restore brings the progress dialog back after its lookup has already answered.
        screen.showDialog(3);
        // idle lets the screen find no pending track, remove dialog 3 and show the toast instead.
        app.idle();
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtone()
    {
        // The host's part: storage is mounted and the storage right granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Type 1 is RingtoneManager.TYPE_RINGTONE. No write-settings step is set up in this test,
        // and the service is started at once with this playlist's folder.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.contextItem(1, R.string.audio_context_menu_ringtone);
        Intent set = app.lastStarted(SetRingtoneService.class);
        assertEquals(1, set.getIntExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(FOLDER, set.getStringExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone()
    {
        // No track has played in this test, so the menu item only shows a toast.
        app.select(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private View row(int _position)
    {
        // The layout manager returns null for a position it has not laid out, so callers rely on
        // the row being on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(_position);
    }

    private String sharedText()
    {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the
        // next share in order. It throws if nothing was started.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }
}
