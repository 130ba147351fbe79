/*
 * Opens the screen through ScreenTestSupport, which also drives the taps, menus and the clock.
 * Media playback and metadata come from Robolectric shadows that the tests set up themselves. Each
 * test begins from a screen opened in the Before method and asserts what the user would see:
 * texts, visibility, toasts, dialogs and started intents. The ringtone test follows the permission
 * chain in order, from write-settings to the storage permission, and ends at the intent that
 * starts SetRingtoneService.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static net.fenrito.dev.masterkicauburungjalak.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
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
import android.provider.Settings;
import android.support.v7.app.ActionBar;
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
 * The jobs of the Jalak Suren screen (Audio492269), opened from the home screen and driven as a user
 * does: its list, playback and controls, shuffle and repeat, share, track info, setting a sound,
 * Up and go-to-current-track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ServiceCalls.class)
public class Audio492269Test
{
    @Rule
    public final ScreenTestSupport app = new ScreenTestSupport();

    private Audio492269 screen;

    @Before
    public void openTheScreenFromHome()
    {
        // The host decodes every track as five seconds long.
        ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The media provider is set before the screen opens, so any player the screen prepares
        // already sees five-second tracks.
        screen = app.open(0);
    }

    @Test
    public void listsItsTracksAndPlaysTheOneTapped()
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The playlist shows three rows; tests use row 0 (Gacor), row 1 (Ngerol) and row 2
        // (Pikat).
        assertEquals(3, list.getChildCount());
        assertEquals("Jalak Suren Ngerol", text(list.getChildAt(1).findViewById(R.id.row_title)));
        assertEquals("Kicau jalak suren ngerol", text(list.getChildAt(1).findViewById(R.id.row_description)));

        list.getChildAt(1).performClick();
        // After 2000 ms, TimeFormatter gives "0:02" for the position; the 5000 ms duration shows
        // as "0:05".
        app.advance(2000);
        assertEquals("Jalak Suren Ngerol", app.shown(R.id.track_title));
        assertEquals("0:02", app.shown(R.id.time_current));
        assertEquals("0:05", app.shown(R.id.time_total));
    }

    @Test
    public void playPauseStopPreviousNextAndSeek()
    {
        // Pressing play with no track chosen starts the first track, Gacor.
        app.tap(R.id.play);
        assertEquals("Jalak Suren Gacor", app.shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        app.tap(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        app.tap(R.id.play);
        app.tap(R.id.next);
        assertEquals("Jalak Suren Ngerol", app.shown(R.id.track_title));
        app.tap(R.id.next);
        // Next moves from Ngerol to Pikat, then prev moves back to Ngerol, so both directions are
        // checked.
        app.tap(R.id.prev);
        assertEquals("Jalak Suren Ngerol", app.shown(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, which stands for a drag. Progress is
        // in milliseconds: 3000 shows as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        app.idle();
        assertEquals("0:03", app.shown(R.id.time_current));
        assertEquals(3000, seekBar.getProgress());

        app.select(R.id.stop);
        // Stop resets the position to zero and brings back the play button.
        assertEquals("0:00", app.shown(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart()
    {
        app.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        app.tap(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        Menu menu = ScreenTestSupport.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        app.select(R.id.shuffle_mode_off);
        app.select(R.id.repeat_mode_all);
        // The activity is fully destroyed and a fresh one is opened, so the checked menu items can
        // only come from stored settings, not from the old instance.
        app.screen.pause().stop().destroy();
        screen = app.open(0);
        menu = ScreenTestSupport.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheContextMenu()
    {
        app.tap(R.id.play);
        app.select(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Jalak Suren Gacor", share.getStringExtra(Intent.EXTRA_TEXT));

        // The context menu of row 2 shares that row's track, Pikat, even though Gacor is the one
        // playing.
        app.contextItem(2, R.string.audio_context_menu_share);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Jalak Suren Pikat", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTheTrackInfoOfAnAsset() throws Exception
    {
        // The host's tags of the second track, which the retriever finds by the asset's offset.
        AssetFileDescriptor asset = screen.getAssets().openFd("Audio492269/playlist_926435_341420_492269/suren_2.wav");
        // The retriever shadow looks up tags by a data-source string. The transform turns a file
        // descriptor into "asset@" plus its offset, so tags stored under the real asset's offset
        // are found when the screen opens this asset by descriptor.
        String source = "asset@" + asset.getStartOffset();
        asset.close();
        DataSource.setFileDescriptorTransform((_fd, _offset) -> "asset@" + _offset);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Darto");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kicau Pagi");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        app.contextItem(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Jalak Suren Ngerol", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Pak Darto", text(dialog.findViewById(R.id.artist_text)));
        assertEquals("Kicau Pagi", text(dialog.findViewById(R.id.album_text)));
        assertEquals("2019", text(dialog.findViewById(R.id.year_text)));
        assertEquals("Kicau jalak suren ngerol", text(dialog.findViewById(R.id.description_text)));
        // A plain asset track has no stream info, so the shoutcast line stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsARingtoneThroughThePermissionSteps()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes write-settings appear denied, so accepting the dialog leads to the
        // system settings screen.
        app.allowWriteSettings(AppOpsManager.MODE_ERRORED);
        app.contextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the positive button's action start the settings activity before
        // it is read.
        app.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowing access before returning the result makes the screen find it granted and move on
        // to the storage permission.
        app.allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The test passes the grant result to the screen itself, using the request code the screen
        // used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        app.idle();
        // Row 0 is Gacor, and the ringtone item asks for TYPE_RINGTONE.
        assertSoundSet("Jalak Suren Gacor", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void upReturnsHome()
    {
        // Masking with DISPLAY_HOME_AS_UP checks only that flag, whatever other display options
        // are set.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        app.idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Up starts the home screen and also finishes this one rather than leaving it underneath.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void goToCurrentTrackShowsItsToast()
    {
        app.select(R.id.goto_current_track);
        // Nothing has played yet, so there is no current track to scroll to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    private void assertSoundSet(String _title, int _type)
    {
        // The extras are read by their literal keys, which must stay equal to SetRingtoneService's
        // private constants. The folder is the asset folder under which the track's file lies.
        Intent set = app.lastStarted(SetRingtoneService.class);
        assertEquals(_title, ((AudioItem) set.getParcelableExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio492269/playlist_926435_341420_492269", set.getStringExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(_type, set.getIntExtra("net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_TYPE", 0));
    }
}
