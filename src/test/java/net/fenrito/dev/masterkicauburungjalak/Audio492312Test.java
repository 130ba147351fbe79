/*
 * Drives screen Audio492312 under Robolectric and JUnit through the ScreenTestSupport rule, with
 * every track decoded as 5 s long and prepared at once. Tests tap controls, choose option and
 * context menu items, let time pass, and read views, toasts, dialogs and started intents. Track
 * tags reach Robolectric's metadata retriever keyed by the asset's offset. Setting an alarm sound
 * walks the write-settings and storage-permission steps before the SetRingtoneService intent is
 * checked. Modes are checked across a full teardown and reopen, and next is shown moving only the
 * selection while nothing plays.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static net.fenrito.dev.masterkicauburungjalak.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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
 * The jobs of the Jalak Putih screen (Audio492312), opened from the home screen and driven as a user
 * does: its list, playback and controls, shuffle and repeat, share, track info (with its callbacks
 * Audio492312_TrackInfoLoadedCallback, _ShowTrackInfoRunnable and _UnableToGetTrackInfoRunnable),
 * setting a sound and go-to-current-track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ServiceCalls.class)
public class Audio492312Test
{
    /**
     * Opening, tapping, menu choices and passing time all go through this rule, against the screen
     * it most recently opened.
     */
    @Rule
    public final ScreenTestSupport app = new ScreenTestSupport();

    /**
     * Reassigned when the restart test reopens the screen, so later lookups reach the new
     * instance.
     */
    private Audio492312 screen;

    @Before
    public void openTheScreenFromHome()
    {
        // The host decodes every track as five seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The value 3 opens this screen. The 5000 ms length gives the 0:05 total asserted below.
        screen = app.open(3);
    }

    @Test
    public void listsItsTracksAndPlaysTheOneTapped()
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Three rows, all laid out. Row 2's title and description come from the list data.
        assertEquals(3, list.getChildCount());
        assertEquals("Jalak Putih Pikat", text(list.getChildAt(2).findViewById(R.id.row_title)));
        assertEquals("Suara pikat jalak putih", text(list.getChildAt(2).findViewById(R.id.row_description)));

        list.getChildAt(2).performClick();
        // 2.5 s into the 5 s track the time shows 0:02, so the part second is dropped.
        app.advance(2500);
        assertEquals("Jalak Putih Pikat", app.shown(R.id.track_title));
        assertEquals("0:02", app.shown(R.id.time_current));
        assertEquals("0:05", app.shown(R.id.time_total));
    }

    @Test
    public void nextBeforePlayingMovesTheSelectionThenTheControlsDrivePlayback()
    {
        // Nothing plays yet, so next only moves this list's selection, and play starts there.
        app.tap(R.id.next);
        app.tap(R.id.next);
        // Play starts at the moved selection, the second row Ngerol, and swaps in the pause
        // control.
        app.tap(R.id.play);
        assertEquals("Jalak Putih Ngerol", app.shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        app.tap(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Playback resumes before next and prev, so they move the playing track to Pikat and back
        // to Ngerol.
        app.tap(R.id.play);
        app.tap(R.id.next);
        assertEquals("Jalak Putih Pikat", app.shown(R.id.track_title));
        app.tap(R.id.prev);
        assertEquals("Jalak Putih Ngerol", app.shown(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Called as a drag would call it, seeking to 4000 ms. After idle this shows 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        app.idle();
        assertEquals("0:04", app.shown(R.id.time_current));

        // Stop resets the time to 0:00 and hides the pause control.
        app.select(R.id.stop);
        assertEquals("0:00", app.shown(R.id.time_current));
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart()
    {
        app.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The first repeat tap gives single-track repeat and the second moves on to all tracks, as
        // the toast and the checked item show.
        app.tap(R.id.indicator_repeat);
        app.tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        Menu menu = ScreenTestSupport.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        app.select(R.id.shuffle_mode_off);
        app.select(R.id.repeat_mode_single);
        // A full teardown before reopening, so the checked items read back must come from the
        // stored modes.
        app.screen.pause().stop().destroy();
        screen = app.open(3);
        menu = ScreenTestSupport.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheContextMenu()
    {
        // With nothing played, the share text uses the app name. After play it names Gacor, and
        // the context item on row 1 names Ngerol.
        app.select(R.id.share);
        assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText());

        app.tap(R.id.play);
        app.select(R.id.share);
        assertEquals("Listening to Jalak Putih Gacor", sharedText());
        app.contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Jalak Putih Ngerol", sharedText());
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception
    {
        // The host's tags of the third track, which the retriever finds by the asset's offset.
        AssetFileDescriptor asset = screen.getAssets().openFd("Audio492312/playlist_926435_341420_492312/putih_3.wav");
        String source = "asset@" + asset.getStartOffset();
        asset.close();
        DataSource.setFileDescriptorTransform((_fd, _offset) -> "asset@" + _offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bu Sri");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        // Only artist and year are tagged, so the album line is hidden. Title and description come
        // from row 2's list data.
        app.contextItem(2, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Jalak Putih Pikat", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Bu Sri", text(dialog.findViewById(R.id.artist_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("2021", text(dialog.findViewById(R.id.year_text)));
        assertEquals("Suara pikat jalak putih", text(dialog.findViewById(R.id.description_text)));
    }

    @Test
    @Config(shadows = {ScreenTestSupport.ServiceCalls.class, ScreenTestSupport.CompressedAssets.class})
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly()
    {
        // With CompressedAssets added, the fallback dialog still shows and keeps only the title
        // and description of row 0.
        app.contextItem(0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Jalak Putih Gacor", text(dialog.findViewById(R.id.title_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Kicau jalak putih", text(dialog.findViewById(R.id.description_text)));
    }

    @Test
    public void aProgressDialogWithNoTrackPendingIsRemovedWithAToast()
    {
        // As a restore brings the progress dialog back after its lookup has already answered.
        screen.showDialog(3);
        // idle lets the screen find nothing pending, remove dialog 3 and show the toast.
        app.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsAnAlarmSoundThroughThePermissionSteps()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes the write-settings check fail, so the alarm-sound item first shows an
        // explaining dialog. Its positive button opens the settings screen for a result.
        app.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        app.contextItem(2, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The positive button must lead to the system's write-settings screen, started for a
        // result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        app.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Allowed before the result comes back, so on RESULT_OK the screen goes on to ask for
        // storage access.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Granted on the application before the callback, so the permission state matches the
        // GRANTED result passed in.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        app.idle();
        // 4 is RingtoneManager.TYPE_ALARM, the type for the alarm-sound item chosen on row 2.
        assertSoundSet("Jalak Putih Pikat", 4);
    }

    @Test
    public void goToCurrentTrackShowsItsToast()
    {
        // No track has played in this test, so the item only shows a toast.
        app.select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    private void assertSoundSet(String _title, int _type)
    {
        // The type's default of 0 makes a missing extra fail for any expected type other than 0.
        Intent set = app.lastStarted(SetRingtoneService.class);
        assertEquals(_title, ((AudioItem) set.getParcelableExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio492312/playlist_926435_341420_492312", set.getStringExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(_type, set.getIntExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    private String sharedText()
    {
        // Each call takes the next started intent off Robolectric's queue and checks that it is a
        // send action before reading its text.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
