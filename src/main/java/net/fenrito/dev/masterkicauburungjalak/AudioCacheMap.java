/*
 * Maps each source URI to an immutable CacheItem (path, downloaded flag, state, progress), kept in
 * insertion order. Each setter reads the current item and builds a copy with one field changed. It
 * stores the copy under the instance lock, then reports outside the lock, and only when something
 * changed. load and save convert the map to and from a JSON file through AtomicFile, taking turns
 * on the class lock. mergeFrom folds another map into this one.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: one CacheItem per source URI, kept in a cache map file in the app's
 * files directory. Safe to use from any thread. Every change of an entry is reported to
 * statusListener.
 */
public class AudioCacheMap
{
    /**
     * One instance shared by every caller, so an entry set on it is seen by all of them.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written to the "version" key of every saved file.
     */
    private static final int FILE_VERSION = 1;

    interface EventListener
    {
        void onFileDeleted(String _fromUri, String _toPath, boolean _deleted);
    }

    EventListener eventListener;

    /**
     * report reads it once into a local, so setting it to null on another thread between the check
     * and the call cannot break the call.
     */
    ConnectionHelper.StatusListener statusListener;

    /**
     * LinkedHashMap keeps first-insertion order, and replacing a value does not move its key, so
     * save writes URIs in the order they were first added and load restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(EventListener _eventListener)
    {
        eventListener = _eventListener;
    }

    /**
     * Example: an entry (path p, false, READY, 0) set to QUEUED becomes (p, false, QUEUED, 0) and
     * the listener hears QUEUED; setting QUEUED again stores an equal item and reports nothing.
     */
    public final void setState(String _uri, CacheItem.CacheState _state)
    {
        CacheItem item;

        synchronized (this)
        {
            // An unknown URI starts from an empty item, so any setter also creates the entry.
            item = getItem(_uri);

            item = store(_uri, new CacheItem(item.fileName, item.downloaded, _state, item.progress));
        }

        // Called after the lock is released, so the listener runs without holding the map's lock.
        report(_uri, item);
    }

    /**
     * Takes its lock through getItem; an unknown URI gives the state of an empty item.
     */
    public final CacheItem.CacheState getState(String _uri)
    {
        return getItem(_uri).state;
    }

    public final void setDownloaded(String _uri, boolean _downloaded)
    {
        CacheItem item;

        synchronized (this)
        {
            item = getItem(_uri);

            item = store(_uri, new CacheItem(item.fileName, _downloaded, item.state, item.progress));
        }

        report(_uri, item);
    }

    /**
     * The value is stored as given; no range is enforced here.
     */
    public final void setProgress(String _uri, int _progress)
    {
        CacheItem item;

        synchronized (this)
        {
            item = getItem(_uri);

            item = store(_uri, new CacheItem(item.fileName, item.downloaded, item.state, _progress));
        }

        report(_uri, item);
    }

    /**
     * Replaces only the path; the flag and the state stay, so marking a download done takes the
     * separate setters as well, as AudioCacheUpdater does.
     */
    public final void setPath(String _uri, String _path)
    {
        CacheItem item;

        synchronized (this)
        {
            item = getItem(_uri);

            item = store(_uri, new CacheItem(_path, item.downloaded, item.state, item.progress));
        }

        report(_uri, item);
    }

    /**
     * "" when the URI has no entry or its entry no path.
     */
    public final String getPath(String _uri)
    {
        return getItem(_uri).fileName;
    }

    /**
     * The app's own folder on external storage; the map has no Context to ask for it.
     */
    public final String getDirectory()
    {
        // Built afresh on each call from the storage root the platform reports; no directory is
        // created here.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/net.fenrito.dev.masterkicauburungjalak/files/audio_cache";
    }

    /**
     * The same URI always gives the same path: the MD5 of the URI in hex, plus the extension of its
     * last path segment, if any.
     */
    public final String generatePath(String _uri)
    {
        String extension = "";

        // A URI without a path gives a null last segment, hence the null check below.
        String lastSegment = Uri.parse(_uri).getLastPathSegment();

        if (lastSegment != null && lastSegment.lastIndexOf('.') >= 0)
        {
            // Example: for .../song.mp3 the extension is .mp3, and for .../a.b.ogg only .ogg,
            // because lastIndexOf finds the last dot; a segment such as file. gives just the dot.
            extension = lastSegment.substring(lastSegment.lastIndexOf('.'));
        }

        StringBuilder name = new StringBuilder();

        try
        {
            // Hashes the whole URI, query included, in UTF-8, so two URIs that differ only in a
            // query parameter get different names.
            for (byte b : MessageDigest.getInstance("MD5").digest(_uri.getBytes(Charset.forName("UTF-8"))))
            {
                // & 0xff turns the signed byte into 0..255 so that %02x prints exactly two digits
                // (byte -1 gives ff); the 16 digest bytes make a 32-character name.
                name.append(String.format("%02x", b & 0xff));
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }

        // Example: a URI ending in /track.mp3 gives the directory, a slash, 32 hex digits and
        // .mp3.
        return getDirectory() + "/" + name + extension;
    }

    /**
     * The entry claims a complete copy: it is marked downloaded or its download has finished.
     */
    public final synchronized boolean isCached(String _uri)
    {
        CacheItem item = items.get(_uri);

        // An unknown URI is never cached, and either claim is enough, so a downloaded flag counts
        // even when the state says otherwise.
        return item != null && (item.downloaded || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    public final synchronized boolean hasItem(String _uri)
    {
        return items.containsKey(_uri);
    }

    /**
     * Never null: an unknown URI gives an empty item.
     */
    public final synchronized CacheItem getItem(String _uri)
    {
        CacheItem item = items.get(_uri);

        return item != null ? item : CacheItem.empty();
    }

    /**
     * Copies _other's entries into this map; _other is the newer side. For a URI both hold, state
     * and progress come from _other, and path and downloaded flag too when _other has a path.
     */
    public final void mergeFrom(AudioCacheMap _other)
    {
        // The other map is copied under its own lock first and merged under this one, so the two
        // locks are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> otherItems;

        synchronized (_other)
        {
            otherItems = new LinkedHashMap<>(_other.items);
        }

        // No reports go to statusListener for merged entries, unlike the setters.
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());

                CacheItem theirs = entry.getValue();

                // Example: mine (p, true, DOWNLOADED, 100) and theirs ("", false, QUEUED, 0) give
                // (p, true, QUEUED, 0); when theirs has a path, it replaces mine whole.
                if (mine != null && theirs.fileName.length() == 0)
                {
                    items.put(entry.getKey(), new CacheItem(mine.fileName, mine.downloaded, theirs.state, theirs.progress));
                }
                else
                {
                    // URIs this map lacks are added after its own entries in insertion order.
                    items.put(entry.getKey(), theirs);
                }
            }
        }
    }

    /**
     * Reads a map written by save, without listeners. A download in progress when the file was
     * written did not survive, so its entry comes back QUEUED. Loads and saves take turns (the
     * class lock): the loader, saver and updater run on threads of their own, and AtomicFile
     * does not guard against a second user.
     */
    static synchronized AudioCacheMap load(File _file) throws IOException
    {
        // openRead falls back to the backup file when an earlier write did not finish, so a save
        // cut off midway leaves the previous content readable.
        AtomicFile file = new AtomicFile(_file);

        // A missing file throws FileNotFoundException here, which the loader and the updater treat
        // apart from other IOExceptions.
        FileInputStream in = file.openRead();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try
        {
            byte[] buffer = new byte[8192];

            int count;

            while ((count = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }

        AudioCacheMap cacheMap = new AudioCacheMap(null);

        try
        {
            // Content that is not a JSON object, or that lacks an items array, fails here and ends
            // as the IOException below.
            JSONArray entries = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");

            for (int ix = 0; ix < entries.length(); ix++)
            {
                JSONObject entry = entries.getJSONObject(ix);

                CacheItem.CacheState state;

                try
                {
                    // optString gives "" for a missing state, which valueOf rejects, so missing
                    // and unknown states both fall back to READY.
                    state = CacheItem.CacheState.valueOf(entry.optString("state"));
                }
                catch (IllegalArgumentException e)
                {
                    state = CacheItem.CacheState.READY;
                }

                // Example: an entry saved as DOWNLOADING with progress 40 loads as QUEUED with
                // progress 40.
                if (state == CacheItem.CacheState.DOWNLOADING)
                {
                    state = CacheItem.CacheState.QUEUED;
                }

                // uri is the only required key: getString throws when it is missing and fails the
                // whole load, while path, downloaded and progress default to "", false and 0.
                cacheMap.items.put(entry.getString("uri"), new CacheItem(entry.optString("path"),
                        entry.optBoolean("downloaded"), state, entry.optInt("progress")));
            }
        }
        catch (JSONException e)
        {
            // A malformed file reaches callers as a plain IOException, like a read failure, and
            // not as FileNotFoundException.
            throw new IOException("Not a cache map file: " + _file, e);
        }

        return cacheMap;
    }

    /**
     * Writes a snapshot of the map; the file is replaced whole or not at all. The snapshot
     * and the write take one turn, so the last save holds the latest changes.
     */
    final void save(File _file) throws IOException
    {
        synchronized (AudioCacheMap.class)
        {
            JSONObject content = new JSONObject();

            try
            {
                JSONArray entries = new JSONArray();

                // The instance lock is always taken inside the class lock, so setters wait only
                // while the entries are copied into JSON, not during the file write.
                synchronized (this)
                {
                    for (Map.Entry<String, CacheItem> entry : items.entrySet())
                    {
                        CacheItem item = entry.getValue();

                        // These keys must match what load reads; the state goes in as its enum
                        // name, which valueOf parses back.
                        entries.put(new JSONObject()
                                .put("uri", entry.getKey())
                                .put("path", item.fileName)
                                .put("downloaded", item.downloaded)
                                .put("state", item.state.name())
                                .put("progress", item.progress));
                    }
                }

                content.put("version", FILE_VERSION);

                content.put("items", entries);
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }

            AtomicFile file = new AtomicFile(_file);

            // startWrite moves the current file to a backup; finishWrite removes the backup, and
            // failWrite puts it back and closes the stream.
            FileOutputStream out = file.startWrite();

            try
            {
                out.write(content.toString().getBytes(Charset.forName("UTF-8")));

                file.finishWrite(out);
            }
            catch (IOException e)
            {
                file.failWrite(out);

                // Rethrown so that AudioCacheSaver and AudioCacheUpdater report ERROR.
                throw e;
            }
        }
    }

    /**
     * Stores the entry; returns it when it differs from the one it replaced, else null.
     */
    private synchronized CacheItem store(String _uri, CacheItem _item)
    {
        // put returns the replaced item, or null for a new URI, which always counts as a change.
        CacheItem old = items.put(_uri, _item);

        // Example: setProgress(u, 50) called twice stores 50 both times, but only the first call
        // returns the item and reports.
        if (old != null && old.state == _item.state && old.downloaded == _item.downloaded
                && old.progress == _item.progress && old.fileName.equals(_item.fileName))
        {
            return null;
        }

        return _item;
    }

    /**
     * Tells statusListener about a changed entry. Called outside the lock.
     */
    private void report(String _uri, CacheItem _changed)
    {
        ConnectionHelper.StatusListener listener = statusListener;

        if (_changed != null && listener != null)
        {
            // Only the new state is passed on, so a change of path, flag or progress alone also
            // calls the listener, with the state unchanged.
            listener.onStatusChanged(_uri, _changed.state);
        }
    }
}
