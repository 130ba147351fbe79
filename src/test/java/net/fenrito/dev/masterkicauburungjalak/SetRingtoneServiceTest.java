/*
 * Robolectric tests that check how SetRingtoneService turns a remote playlist track into a default
 * sound. A RadioServer is started once for the whole class on a free local port, and it must be
 * running before remoteItem builds a track's address from its port. Each test starts the service
 * through setSound, which returns the outcome the service broadcasts. The tests then check the
 * external audio rows in MediaStore and the default URIs in RingtoneManager.
 */
package net.fenrito.dev.masterkicauburungjalak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * This prefix is shared by the service's extra keys and its broadcast actions. setSound strips
     * it, so an answer reads "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.";

    private static RadioServer server;

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which remoteItem reads back through getPort.
        // The folder path is relative to the working directory, and the assertions read the same
        // path.
        server = RadioServer.start(0, new File("stubs/radio/files"));
    }

    @AfterClass
    public static void stopServer()
    {
        server.stop();
    }

    @Test
    public void aTrackSetAgainKeepsOneRow() throws Exception
    {
        AudioItem item = remoteItem("jalak_1.wav");
        assertEquals("RINGTONE_SET", setSound(item, "", RingtoneManager.TYPE_RINGTONE));

        // Set again, the track keeps one row.
        assertEquals("RINGTONE_SET", setSound(item, "", RingtoneManager.TYPE_RINGTONE));
        // A null projection and selection count every row in the external audio table. A result of
        // 1 shows that setting the same item twice did not add a second row.
        try(Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
        {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void aRemoteTrackIsDownloadedAndBecomesTheDefaultNotificationSound() throws Exception
    {
        assertEquals("RINGTONE_SET", setSound(remoteItem("jalak_1.wav"), "", RingtoneManager.TYPE_NOTIFICATION));

        // The expected bytes are read straight from the server's folder, so this passes only if
        // the service stores the download byte for byte.
        assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                Files.readAllBytes(new File("stubs/radio/files/jalak_1.wav").toPath()));
    }

    @Test
    public void aTrackThatCannotBeFetchedAnswersErrorAndSetsNoSound() throws Exception
    {
        // The server's folder has no missing.wav, so it answers 404 and the service is expected to
        // broadcast ERROR.
        assertEquals("ERROR", setSound(remoteItem("missing.wav"), "", RingtoneManager.TYPE_ALARM));

        // Null means the failed request left no alarm default behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    /**
     * A remote file of the stand-in radio server.
     */
    private AudioItem remoteItem(String _name)
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("remote", "remote");
        // Four parallel one-element arrays describe a single track whose address is a file URL on
        // the local server. Item 0 of the built playlist is therefore that track.
        return expander.addTracks(new String[] { "http://localhost:" + server.getPort() + "/" + _name },
                new String[] { "Jalak" }, new String[] { "" }, new String[] { "REMOTE" }).build().getItem(0);
    }

    /**
     * Starts the service the way the screens do and waits for its answer: the action's last part.
     */
    private String setSound(AudioItem _item, String _folder, int _type) throws Exception
    {
        // The receiver adds to this list when the main looper is idled, and the polling loop below
        // reads it.
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent filter matches only if it holds every category of the intent, so DEFAULT is
        // added in case the service's broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context _context, Intent _intent)
            {
                answers.add(_intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", _item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", _folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", _type);
        // startCommand passes flags 0 and start id 1 to onStartCommand. The answer may come later,
        // which is why the loop below waits for it.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The loop polls at most 500 times, sleeping 20 ms each time, for about 10 seconds in all.
        // Each pass idles the main looper so that queued local broadcasts reach the receiver. If
        // none arrives, the result is null.
        for(int i = 0; i < 500 && answers.isEmpty(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only the first answer counts, even if several arrived.
        return answers.isEmpty() ? null : answers.get(0);
    }

    /**
     * The default sound of the type is a MediaStore row of a file in the public directory that
     * holds the track and is flagged as that type only.
     */
    private void assertSound(int _type, String _directory, byte[] _content) throws Exception
    {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, _type);
        // The projection order fixes the column indexes used below: 0 is the file path, and 1 to 3
        // are the ringtone, notification and alarm flags.
        try(Cursor row = context.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null))
        {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // For TYPE_NOTIFICATION this expects the file directly in the Notifications directory
            // of external storage.
            assertEquals(new File(Environment.getExternalStorageDirectory(), _directory), file.getParentFile());
            assertArrayEquals(_content, Files.readAllBytes(file.toPath()));
            // Exactly one flag must be 1. For TYPE_NOTIFICATION the expected values are 0, 1 and
            // 0.
            assertEquals(_type == RingtoneManager.TYPE_RINGTONE ? 1 : 0, row.getInt(1));
            assertEquals(_type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0, row.getInt(2));
            assertEquals(_type == RingtoneManager.TYPE_ALARM ? 1 : 0, row.getInt(3));
        }
    }
}
