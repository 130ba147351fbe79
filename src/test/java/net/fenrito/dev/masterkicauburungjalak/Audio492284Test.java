/*
 * Drives screen Audio492284 under Robolectric and JUnit through the ScreenTestSupport rule, with
 * every track decoded as 5 s long and prepared at once. Tests tap controls, choose option and
 * context menu items, let time pass, and read views, toasts, dialogs and started intents. Track
 * tags are fed to Robolectric's metadata retriever, keyed by the asset's offset. The sound-setting
 * test walks the write-settings and storage-permission steps before checking the
 * SetRingtoneService intent, and the mode test checks that choices survive a full teardown and
 * reopen.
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
import android.media.RingtoneManager;
import android.os.Environment;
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
 * The jobs of the Jalak Kebo screen (Audio492284), opened from the home screen and driven as a user
 * does: its list, playback and controls, shuffle and repeat, share, its three track-info paths
 * and setting a sound. Up goes through AndromoActivity alone and is tested with screen 269.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ServiceCalls.class)
public class Audio492284Test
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
    private Audio492284 screen;

    @Before
    public void openTheScreenFromHome()
    {
        // The host decodes every track as five seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The value 2 opens this screen. The 5000 ms length gives the 0:05 total asserted below.
        screen = app.open(2);
    }

    @Test
    public void listsItsTracksAndPlaysTheOneTapped()
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Child count rather than adapter count, so this also checks that both rows are laid out.
        assertEquals(2, list.getChildCount());
        assertEquals("Jalak Kebo Ngoceh", text(list.getChildAt(1).findViewById(R.id.row_title)));
        assertEquals("Jalak kebo ngoceh", text(list.getChildAt(1).findViewById(R.id.row_description)));

        list.getChildAt(1).performClick();
        // Two seconds into the 5 s track, the current time reads 0:02.
        app.advance(2000);
        assertEquals("Jalak Kebo Ngoceh", app.shown(R.id.track_title));
        assertEquals("0:02", app.shown(R.id.time_current));
        assertEquals("0:05", app.shown(R.id.time_total));
    }

    @Test
    public void playPauseStopPreviousNextAndSeek()
    {
        // Play with no row chosen starts the first track, Gacor, and swaps in the pause control.
        app.tap(R.id.play);
        assertEquals("Jalak Kebo Gacor", app.shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        app.tap(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // Playback resumes before next and prev, so they move the playing track from Gacor to
        // Ngoceh and back.
        app.tap(R.id.play);
        app.tap(R.id.next);
        assertEquals("Jalak Kebo Ngoceh", app.shown(R.id.track_title));
        app.tap(R.id.prev);
        assertEquals("Jalak Kebo Gacor", app.shown(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Called as a user drag would call it. After idle, the seek to 3000 ms shows 0:03, and the
        // bar holds exactly 3000 because no time has passed.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        app.idle();
        assertEquals("0:03", app.shown(R.id.time_current));
        assertEquals(3000, seekBar.getProgress());

        // Stop resets the current time to 0:00 and brings back the play control.
        app.select(R.id.stop);
        assertEquals("0:00", app.shown(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart()
    {
        // One tap on each indicator turns shuffle on and sets repeat to the single track. The
        // checked menu items must agree with the toasts.
        app.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        app.tap(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        Menu menu = ScreenTestSupport.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        app.select(R.id.shuffle_mode_off);
        app.select(R.id.repeat_mode_all);
        // A full pause, stop and destroy before reopening. The checked items afterwards can then
        // only come from the stored modes, not from the old instance.
        app.screen.pause().stop().destroy();
        screen = app.open(2);
        menu = ScreenTestSupport.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheContextMenu()
    {
        // Once a track plays, the options share names it, while the context share on row 1 names
        // that row instead.
        app.tap(R.id.play);
        app.select(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Jalak Kebo Gacor", share.getStringExtra(Intent.EXTRA_TEXT));

        app.contextItem(1, R.string.audio_context_menu_share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Jalak Kebo Ngoceh", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception
    {
        // The host's tags of the second track, which the retriever finds by the asset's offset.
        AssetFileDescriptor asset = screen.getAssets().openFd("Audio492284/playlist_926435_341420_492284/kebo_2.wav");
        String source = "asset@" + asset.getStartOffset();
        asset.close();
        DataSource.setFileDescriptorTransform((_fd, _offset) -> "asset@" + _offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Harjo");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        // Only artist and year are tagged, so the album line is hidden. Title and description come
        // from row 1's list data.
        app.contextItem(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Jalak Kebo Ngoceh", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Pak Harjo", text(dialog.findViewById(R.id.artist_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("2020", text(dialog.findViewById(R.id.year_text)));
        assertEquals("Jalak kebo ngoceh", text(dialog.findViewById(R.id.description_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    @Config(shadows = {ScreenTestSupport.ServiceCalls.class, ScreenTestSupport.CompressedAssets.class})
    public void anAssetThatCannotBeOpenedShowsTitleAndDescriptionOnly()
    {
        // When the open fails, progress dialog 3 is already removed, and the dialog shows only
        // title and description.
        app.contextItem(0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Jalak Kebo Gacor", text(dialog.findViewById(R.id.title_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Kicau jalak kebo", text(dialog.findViewById(R.id.description_text)));
    }

    @Test
    public void aProgressDialogWithNoTrackPendingIsRemovedWithAToast()
    {
        // As a restore brings the progress dialog back after its lookup has already answered.
        screen.showDialog(3);
        // idle lets the screen answer with nothing pending: it removes dialog 3 and shows the
        // toast.
        app.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsARingtoneThroughThePermissionSteps()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes the write-settings check fail, so the ringtone item first shows an
        // explaining dialog. Its positive button starts the settings screen for a result.
        app.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        app.contextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;

        // Allowed before the result comes back, so on RESULT_OK the screen goes on to ask for
        // storage access.
        app.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Granted on the application before the callback, so the permission state matches the
        // GRANTED result passed in.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        app.idle();
        // Row 0's track is set as TYPE_RINGTONE, the item that was chosen.
        assertSoundSet("Jalak Kebo Gacor", RingtoneManager.TYPE_RINGTONE);
    }

    private void assertSoundSet(String _title, int _type)
    {
        // The type's default of 0 makes a missing extra fail for any expected type other than 0.
        Intent set = app.lastStarted(SetRingtoneService.class);
        assertEquals(_title, ((AudioItem) set.getParcelableExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio492284/playlist_926435_341420_492284", set.getStringExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(_type, set.getIntExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_TYPE", 0));
    }
}
