/*
 * Runs each request on IntentService's single worker thread, one at a time. onHandleIntent checks
 * the extras and maps the sound type to a public directory. saveSound then opens the track through
 * openTrack, removes the rows of any earlier copy through deleteRows, writes the bytes with copy
 * and registers the new row. Only after that does onHandleIntent make the row's uri the default
 * for the type. Every failure, whether bad extras, a null row or an I/O or permission exception,
 * ends in the same ERROR broadcast.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's default ringtone, notification sound or alarm sound. The track (an
 * asset of the app, or a remote file, which is downloaded) is copied to the public directory of
 * that kind of sound, registered in the MediaStore as such a sound and set as the default. The
 * outcome is the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    private static final String TAG = "SetRingtoneService";

    /**
     * Holds a parcelled AudioItem; when it is absent, getParcelableExtra yields null and the
     * request ends in ERROR.
     */
    private static final String EXTRA_AUDIO_ITEM =
            "net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_ITEM";

    /**
     * The playlist's folder in the assets, which holds its asset tracks.
     */
    private static final String EXTRA_AUDIO_FOLDER =
            "net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.AUDIO_FOLDER";

    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final String EXTRA_RINGTONE_TYPE =
            "net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Neither broadcast carries extras, so a receiver learns only whether the request succeeded,
     * not which track it was.
     */
    private static final String BROADCAST_RINGTONE_SET =
            "net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.RINGTONE_SET";

    private static final String BROADCAST_ERROR =
            "net.fenrito.dev.masterkicauburungjalak.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent _intent)
    {
        AudioItem item = _intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = _intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to 0, which matches none of TYPE_RINGTONE (1), TYPE_NOTIFICATION
        // (2) or TYPE_ALARM (4), so getDirectoryFor returns null and an error is sent.
        int type = _intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory = getDirectoryFor(type);
        // Checked before the try, so the log line in the catch can read item.uri without a null
        // check.
        if(item == null || directory == null)
        {
            broadcast(BROADCAST_ERROR);
            return;
        }
        try
        {
            Uri soundUri = saveSound(item, folder, type, directory);
            if(soundUri == null)
            {
                broadcast(BROADCAST_ERROR);
                return;
            }
            // Changing the default sound needs the write-settings permission; without it this
            // throws SecurityException, which the catch below turns into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            broadcast(BROADCAST_RINGTONE_SET);
        }
        catch(IOException | SecurityException e)
        {
            Log.w(TAG, "Unable to set " + item.uri + " as sound of type " + type, e);
            broadcast(BROADCAST_ERROR);
        }
    }

    /**
     * The public directory for a type of sound; null for a type that is none of the three.
     */
    private static String getDirectoryFor(int _type)
    {
        switch(_type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the track under its own file name into the public directory and adds it to the
     * MediaStore as a sound of the type, in place of an earlier copy of the same file. From Android
     * 10 on the MediaStore places the file itself. Returns the new row's uri, or null when the
     * MediaStore did not add it.
     */
    private Uri saveSound(AudioItem _item, String _folder, int _type, String _directory) throws IOException
    {
        String fileName = Uri.parse(_item.uri).getLastPathSegment();
        // The extension of "suren_2.wav" is "wav". An extension the map does not know gives null,
        // and the audio/mpeg fallback below is used instead.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name, so the sound picker never shows a
        // blank entry.
        values.put(MediaStore.MediaColumns.TITLE, _item.title != null && _item.title.length() > 0 ? _item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        if(_item.artist != null && _item.artist.length() > 0)
        {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, _item.artist);
        }
        // Exactly one of the three flags is true, so the sound is listed only among sounds of the
        // requested type. IS_MUSIC false keeps it out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, _type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, _type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, _type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        // Opened before the version branch so the finally below closes it on both paths. If
        // opening throws, nothing is open and the IOException reaches onHandleIntent.
        InputStream input = openTrack(_item, _folder);
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // With DIRECTORY_RINGTONES this gives "Ringtones/". MediaStore keeps relative
                // paths with a trailing slash, so the delete selection must use the same form to
                // match.
                String relativePath = _directory + "/";
                // The earlier row is removed before the insert, so the new row can take the plain
                // file name rather than being given a different name beside the old one.
                deleteRows(resolver, table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                        new String[] { relativePath, fileName });
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                // A pending row is hidden from other apps until the bytes are written and the flag
                // is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri soundUri = resolver.insert(table, values);
                if(soundUri != null)
                {
                    copy(input, resolver.openOutputStream(soundUri));
                    ContentValues written = new ContentValues();
                    written.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    // Clearing IS_PENDING publishes the finished file. If the insert returned
                    // null, nothing was written and the caller broadcasts ERROR.
                    resolver.update(soundUri, written, null, null);
                }
                return soundUri;
            }
            // Before Android 10 the app writes the file itself into the public directory, which
            // needs external-storage write access.
            File directory = Environment.getExternalStoragePublicDirectory(_directory);
            // isDirectory is checked first because mkdirs returns false for a directory that
            // already exists.
            if(!directory.isDirectory() && !directory.mkdirs())
            {
                throw new IOException("Unable to create " + directory);
            }
            File file = new File(directory, fileName);
            String path = file.getAbsolutePath();
            // Chooses the internal or external audio table according to where the path lies.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // This must come before the copy: deleting the row also removes the file at this path,
            // so doing it afterwards would delete the new copy.
            deleteRows(resolver, table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            copy(input, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, path);
            // The size is read after copy has closed the output, so it counts every byte written.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            return resolver.insert(table, values);
        }
        finally
        {
            // Only the input is closed here; copy always closes the output itself.
            input.close();
        }
    }

    /**
     * Removes the rows of an earlier copy of the file (and with them that copy), so that setting a
     * track again leaves one row for it.
     */
    private static void deleteRows(ContentResolver _resolver, Uri _table, String _selection, String[] _selectionArgs)
    {
        // Only the ids are needed, to build each row's uri for delete.
        Cursor rows = _resolver.query(_table, new String[] { MediaStore.MediaColumns._ID }, _selection, _selectionArgs, null);
        // query can return null, for example when the provider is unavailable; there are then no
        // rows to remove.
        if(rows == null)
        {
            return;
        }
        try
        {
            while(rows.moveToNext())
            {
                _resolver.delete(ContentUris.withAppendedId(_table, rows.getLong(0)), null, null);
            }
        }
        finally
        {
            rows.close();
        }
    }

    /**
     * An asset track is read from the playlist's folder in the assets, any other from its URL.
     */
    private InputStream openTrack(AudioItem _item, String _folder) throws IOException
    {
        if(_item.isAsset())
        {
            // With the folder "Audio492269/playlist_926435_341420_492269" and uri "suren_2.wav",
            // this opens "Audio492269/playlist_926435_341420_492269/suren_2.wav". With no folder,
            // the uri alone is the asset path.
            return getAssets().open(_folder != null && _folder.length() > 0 ? _folder + "/" + _item.uri : _item.uri);
        }
        // A malformed URL or a network failure surfaces as IOException and so becomes ERROR.
        return new URL(_item.uri).openStream();
    }

    private static void copy(InputStream _input, OutputStream _output) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream; a count of 0 just writes nothing and the loop
            // goes on.
            while((count = _input.read(buffer)) != -1)
            {
                _output.write(buffer, 0, count);
            }
        }
        finally
        {
            // Closing here, even after a failed read or write, means callers never close the
            // output stream themselves.
            _output.close();
        }
    }

    private void broadcast(String _action)
    {
        Intent broadcastIntent = new Intent(_action);
        // Local broadcasts match the way intent filters do, so a receiver's filter must include
        // CATEGORY_DEFAULT as well as the action.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
