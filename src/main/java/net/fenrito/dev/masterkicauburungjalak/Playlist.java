/*
 * Keeps an immutable track list plus a mutable position and modes. advance and previous walk
 * either the natural order 0..n-1 or the shuffled array order, depending on shuffleMode, and wrap
 * or stop according to repeatMode. The mode and index fields are volatile because the screen and
 * AudioService both use them. PlaylistExpander builds a Playlist from resource arrays and fetches
 * remote .m3u/.pls lists. PlaylistLoader round-trips a playlist through JSON, including its
 * shuffled order and current index, and readAll is its shared UTF-8 reader.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with its current track, play order and modes. It is shared by the
 * screen and AudioService, which move its current index. PlaylistLoader keeps it in a JSON file,
 * PlaylistExpander builds it from the screen's arrays.
 */
public class Playlist
{
    /**
     * SEQUENTIAL plays in list order; SHUFFLE plays in the order array made by shuffle.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * OFF stops at either end. ONE_TRACK replays a finished track but still lets a manual skip
     * move on. ALL_TRACKS wraps round at both ends.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the list moves on: the user asked for the next track, or the current one has finished.
     */
    public enum AdvanceReason
    {
        MANUAL,
        COMPLETED
    }

    /**
     * Its name is what PlaylistLoader stores under source. A null source is saved by omitting the
     * key and loads back as null.
     */
    public enum PlaylistSource
    {
        AUTOMATIC
    }

    /**
     * Compared by matches; a null id never matches anything, not even another null.
     */
    public String id;

    public String title;

    /**
     * The assets folder of the asset tracks.
     */
    public String folder;

    public PlaylistSource source;

    /**
     * Read by advance and previous at each step, so a change takes effect on the next move.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public volatile RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Not written by PlaylistLoader, so a loaded playlist always starts as Stopped.
     */
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Fixed at construction as an unmodifiable copy, so later changes to the caller's list do not
     * affect it and indices stay stable.
     */
    private final List<AudioItem> items;

    /**
     * The shuffled play order, as indices into items; used while shuffleMode is SHUFFLE.
     */
    private volatile int[] order;

    /**
     * -1 until a track is chosen, and always -1 for an empty list, since every writer rejects or
     * skips that case.
     */
    private volatile int currentIndex = -1;

    Playlist(String _id, String _title, String _folder, PlaylistSource _source, List<AudioItem> _items)
    {
        id = _id;
        title = _title;
        folder = _folder;
        source = _source;
        items = Collections.unmodifiableList(new ArrayList<>(_items));
        // Starts as the identity order 0..n-1, so switching to SHUFFLE before any shuffle call
        // plays in list order.
        order = new int[items.size()];
        for(int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
    }

    /**
     * True when any entry of the arrays is a list that has to be fetched and expanded.
     */
    public static boolean isExpandable(Context _context, int _trackTypesId, int _trackFilesId)
    {
        for(String type : _context.getResources().getStringArray(_trackTypesId))
        {
            // valueOf throws IllegalArgumentException for a type that is not a TrackType name
            // after trimming. The first PLAYLIST found ends the scan.
            if(AudioItem.TrackType.valueOf(type.trim()) == AudioItem.TrackType.PLAYLIST)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen hands a list to the player. A playlist keeps no state shared between
     * lists, so there is nothing to bring in line.
     */
    public static void validateState()
    {
    }

    public int size()
    {
        return items.size();
    }

    /**
     * The item at an index, null for an index outside the list.
     */
    public AudioItem getItem(int _index)
    {
        // Guarding the index turns an out-of-range lookup into null instead of an
        // IndexOutOfBoundsException, which getUri and getCurrentItem rely on.
        return isValidIndex(_index) ? items.get(_index) : null;
    }

    public String getUri(int _index)
    {
        AudioItem item = getItem(_index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem _item)
    {
        for(int i = 0; i < items.size(); i++)
        {
            // Uses AudioItem.isSameTrack, not equals, and the first match wins when a track occurs
            // twice.
            if(items.get(i).isSameTrack(_item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String _uri)
    {
        for(int i = 0; i < items.size(); i++)
        {
            // Null URIs are skipped, so indexOfUri(null) returns -1. The first of duplicate URIs
            // wins.
            if(items.get(i).uri != null && items.get(i).uri.equals(_uri))
            {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int _index)
    {
        return _index >= 0 && _index < items.size();
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index outside the list is ignored.
     */
    public void setCurrentIndex(int _index)
    {
        if(isValidIndex(_index))
        {
            currentIndex = _index;
        }
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int _index)
    {
        // False whenever no track is current, since -1 is never a valid index.
        return isValidIndex(_index) && _index == currentIndex;
    }

    /**
     * Moves to the next track in play order. A finished track is played again under ONE_TRACK; the
     * end of the list wraps round under ALL_TRACKS. Returns false when there is no next track, and
     * the current index is then left as it is.
     */
    public boolean advance(AdvanceReason _reason)
    {
        if(items.isEmpty())
        {
            return false;
        }
        if(!isValidIndex(currentIndex))
        {
            // With no current track, play starts at the head of the play order. In SHUFFLE that is
            // order[0], not necessarily track 0.
            currentIndex = playOrder()[0];
            return true;
        }
        // Only a completed track repeats; a MANUAL advance under ONE_TRACK moves on as usual.
        if(_reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
        {
            return true;
        }
        int[] playOrder = playOrder();
        // Works on the position in the play order, not on the index itself. With order {2,0,1} and
        // current 0, the position is 1+1=2, so the next current is 1. From current 1 the position
        // 3 equals the length, so play wraps to 2, but only under ALL_TRACKS.
        int position = positionOf(playOrder, currentIndex) + 1;
        if(position >= playOrder.length)
        {
            if(repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves to the track before the current one in play order; the start of the list wraps round
     * under ALL_TRACKS. Returns false when there is no track before it.
     */
    public boolean previous()
    {
        if(items.isEmpty())
        {
            return false;
        }
        int[] playOrder = playOrder();
        // Like advance, previous from no current track starts at the head of the play order, not
        // at its end.
        if(!isValidIndex(currentIndex))
        {
            currentIndex = playOrder[0];
            return true;
        }
        // In list order with three tracks, current 0 gives position -1. That wraps to 2 under
        // ALL_TRACKS; otherwise the method returns false and leaves index 0.
        int position = positionOf(playOrder, currentIndex) - 1;
        if(position < 0)
        {
            if(repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle()
    {
        int[] newOrder = new int[items.size()];
        for(int i = 0; i < newOrder.length; i++)
        {
            newOrder[i] = i;
        }
        Random random = new Random();
        // Fisher–Yates shuffle: each step swaps position i with a random j in 0..i, giving every
        // order the same chance.
        for(int i = newOrder.length - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // The current track is swapped to the front, so turning shuffle on keeps playing it and
        // the rest follow in random order. For example, newOrder {3,1,0,2} with current 0 at
        // position 2 becomes {0,1,3,2}.
        if(isValidIndex(currentIndex))
        {
            int position = positionOf(newOrder, currentIndex);
            newOrder[position] = newOrder[0];
            newOrder[0] = currentIndex;
        }
        // Replaced in one assignment to the volatile field, so readers of playOrder see either the
        // whole old array or the whole new one.
        order = newOrder;
    }

    /**
     * The same list: both are the list of one screen.
     */
    public boolean matches(Playlist _other)
    {
        return _other != null && id != null && id.equals(_other.id);
    }

    /**
     * This very object.
     */
    public boolean isIdentical(Object _other)
    {
        return this == _other;
    }

    /**
     * The same shuffled play order, so shuffling one needs no shuffle of the other.
     */
    public boolean hasSameOrder(Playlist _other)
    {
        // Arrays.equals compares content, so two separately shuffled playlists with equal arrays
        // count as the same order. _other must not be null unless it is this.
        return this == _other || Arrays.equals(order, _other.order);
    }

    private int[] playOrder()
    {
        if(shuffleMode == ShuffleMode.SHUFFLE)
        {
            // The shared order array itself is returned, not a copy; advance and previous only
            // read it.
            return order;
        }
        // A fresh identity array is built on every call in SEQUENTIAL mode.
        int[] sequence = new int[items.size()];
        for(int i = 0; i < sequence.length; i++)
        {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int[] _order, int _index)
    {
        for(int i = 0; i < _order.length; i++)
        {
            if(_order[i] == _index)
            {
                return i;
            }
        }
        // -1 when the index is not in the array.
        return -1;
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private files, with the time it
     * was written. One loader either loads (no-argument constructor) or saves (the playlist
     * constructor). CANCEL sets state from another thread.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so that a CANCELLED set from another thread is seen by the thread that is
         * loading or saving.
         */
        public volatile LoaderState state = LoaderState.IDLE;

        /**
         * When the loaded file was written, in ms since the epoch.
         */
        public long timestamp;

        /**
         * The playlist to save; null in a loader made for loading, where save must not be called.
         */
        private final Playlist playlist;

        /**
         * Set just before load's final step and null until then; a failed or
         * cancelled-before-start load leaves it null.
         */
        private Playlist loaded;

        public PlaylistLoader()
        {
            playlist = null;
        }

        public PlaylistLoader(Playlist _playlist)
        {
            playlist = _playlist;
        }

        /**
         * Reads the file: the playlist and its timestamp. A missing file throws
         * FileNotFoundException; a file that is not a playlist leaves the loader failed.
         */
        public void load(Context _context, String _filename) throws IOException
        {
            // A loader cancelled before loading starts returns at once, reads nothing and stays
            // CANCELLED.
            if(!moveTo(LoaderState.LOADING))
            {
                return;
            }
            String text;
            try
            {
                InputStream in = _context.openFileInput(_filename);
                try
                {
                    text = readAll(in);
                }
                finally
                {
                    in.close();
                }
            }
            catch(IOException e)
            {
                // Read errors, including a missing file, mark the loader FAILED and rethrow. JSON
                // errors, by contrast, only mark it.
                moveTo(LoaderState.FAILED);
                throw e;
            }
            try
            {
                JSONObject json = new JSONObject(text);
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for(int i = 0; i < array.length(); i++)
                {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("source")));
                    // save leaves out null fields, because JSONObject.put with a null value
                    // removes the key, so these come back as null.
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                Playlist read = new Playlist(json.optString("id", null), json.optString("title", null),
                        json.optString("folder", null), json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null,
                        items);
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("order");
                // A stored order of another length than the item list is ignored, leaving the
                // identity order.
                if(order.length() == read.order.length)
                {
                    for(int i = 0; i < order.length(); i++)
                    {
                        read.order[i] = order.getInt(i);
                    }
                }
                // Goes through setCurrentIndex, so a stored -1 or an out-of-range index leaves no
                // current track.
                read.setCurrentIndex(json.getInt("currentIndex"));
                // getLong throws when the timestamp is missing, failing the whole load.
                timestamp = json.getLong("timestamp");
                loaded = read;
                // If a cancel arrived meanwhile, moveTo changes nothing, so state stays CANCELLED
                // even though loaded is already set.
                moveTo(LoaderState.DONE);
            }
            catch(JSONException | IllegalArgumentException e)
            {
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * The playlist read by load, or null when none was read.
         */
        public Playlist getPlaylist(Context _context)
        {
            // Returns the playlist kept by the last load that parsed its file; no file is read
            // here.
            return loaded;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the time now.
         */
        public void save(Context _context, String _filename) throws IOException
        {
            // The result of moveTo is not checked here: a cancelled loader still writes the file
            // and stays CANCELLED.
            moveTo(LoaderState.SAVING);
            String text;
            try
            {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                if(playlist.source != null)
                {
                    out.put("source", playlist.source.name());
                }
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // -1 is written when no track is current and loads back, through setCurrentIndex,
                // as no current track.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                // The shuffled order is stored even in SEQUENTIAL mode, so switching back to
                // SHUFFLE after a reload keeps it.
                for(int index : playlist.order)
                {
                    order.put(index);
                }
                out.put("order", order);
                JSONArray items = new JSONArray();
                for(AudioItem item : playlist.items)
                {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("source", item.source.name());
                    items.put(entry);
                }
                out.put("items", items);
                text = out.toString();
            }
            catch(JSONException e)
            {
                moveTo(LoaderState.FAILED);
                // Wrapped as IOException so that callers handle one exception type. This happens
                // before the file is opened, so an old file stays intact.
                throw new IOException(e);
            }
            // MODE_PRIVATE truncates and replaces any existing file of that name in the app's
            // files directory.
            OutputStream stream = _context.openFileOutput(_filename, Context.MODE_PRIVATE);
            try
            {
                stream.write(text.getBytes(Charset.forName("UTF-8")));
            }
            finally
            {
                stream.close();
            }
            // An IOException from opening or writing skips this step and leaves the state at
            // SAVING.
            moveTo(LoaderState.DONE);
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        /**
         * A cancel set from another thread is never overwritten.
         */
        private synchronized boolean moveTo(LoaderState _next)
        {
            // Once CANCELLED, it returns false and changes nothing. Every other transition is
            // allowed, in any order.
            if(state == LoaderState.CANCELLED)
            {
                return false;
            }
            state = _next;
            return true;
        }
    }

    /**
     * Builds a playlist from the screen's four parallel arrays (files, titles, descriptions, track
     * types). A PLAYLIST entry is a .m3u or .pls list on the web: build fetches it and puts its
     * entries in its place, so a list with one is built on a worker thread, and cancel stops it.
     */
    public static class PlaylistExpander
    {
        /**
         * id, title, path, source and both modes are public and copied into the Playlist when
         * build runs, so set them before calling build.
         */
        public String id;

        public String title;

        /**
         * The assets folder of the tracks; it becomes Playlist.folder.
         */
        public String path;

        public PlaylistSource source;

        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * One item per array row, PLAYLIST entries included; build expands them without changing
         * this list.
         */
        private final List<AudioItem> entries = new ArrayList<>();

        /**
         * These flags are volatile because cancel and the isRunning and isPending checks may come
         * from threads other than the one in build.
         */
        private volatile boolean cancelled;

        private volatile boolean running;

        private volatile boolean finished;

        /**
         * Sets no field, so id, title, path and source stay null unless assigned afterwards.
         */
        public PlaylistExpander(Context _context)
        {
        }

        public PlaylistExpander(String _id, String _title)
        {
            id = _id;
            title = _title;
        }

        public PlaylistExpander fromResources(Context _context, int _filesId, int _titlesId, int _descriptionsId,
                int _trackTypesId)
        {
            Resources resources = _context.getResources();
            return addTracks(resources.getStringArray(_filesId), resources.getStringArray(_titlesId),
                    resources.getStringArray(_descriptionsId), resources.getStringArray(_trackTypesId));
        }

        /**
         * The arrays are parallel, and each call appends. A titles, descriptions or types array
         * shorter than files throws ArrayIndexOutOfBoundsException, and an unknown type throws
         * IllegalArgumentException.
         */
        public PlaylistExpander addTracks(String[] _files, String[] _titles, String[] _descriptions, String[] _trackTypes)
        {
            for(int i = 0; i < _files.length; i++)
            {
                entries.add(new AudioItem(_files[i], _titles[i], _descriptions[i],
                        AudioItem.TrackType.valueOf(_trackTypes[i].trim())));
            }
            return this;
        }

        /**
         * The playlist, with every list entry replaced by the tracks it names; no track is current.
         * Returns null when a list cannot be fetched or the build was cancelled.
         */
        public Playlist build()
        {
            // Set before any work, so isPending turns false at once. The finally block clears
            // running and sets finished on every exit, null returns included.
            running = true;
            try
            {
                List<AudioItem> items = new ArrayList<>();
                for(AudioItem entry : entries)
                {
                    // Checked between entries. A cancel during a fetch ends its read loop, and the
                    // check after the loop then discards the partial result.
                    if(cancelled)
                    {
                        return null;
                    }
                    if(entry.source == AudioItem.TrackType.PLAYLIST)
                    {
                        // A list's tracks replace its entry at the same position. For example,
                        // entries {A, L, B}, where L names two streams, build {A, s1, s2, B}.
                        items.addAll(fetchList(entry));
                    }
                    else
                    {
                        items.add(entry);
                    }
                }
                if(cancelled)
                {
                    return null;
                }
                Playlist playlist = new Playlist(id, title, path, source, items);
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                return playlist;
            }
            catch(IOException e)
            {
                // Any fetch failure, even in one of several lists, makes the whole build return
                // null.
                e.printStackTrace();
                return null;
            }
            finally
            {
                running = false;
                finished = true;
            }
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isRunning()
        {
            return running;
        }

        /**
         * Made, but not yet building.
         */
        public boolean isPending()
        {
            // False after build has returned, since finished is never reset.
            return !running && !finished;
        }

        /**
         * The tracks a .m3u or .pls list names: remote files, or live streams where the list gives
         * the length -1. A title from the list wins over the entry's own.
         */
        private List<AudioItem> fetchList(AudioItem _entry) throws IOException
        {
            URL listUrl = new URL(_entry.uri);
            HttpURLConnection connection = (HttpURLConnection) listUrl.openConnection();
            // 15 s limits apply to the connect and to each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> lines = new ArrayList<>();
            try
            {
                // getResponseCode sends the request; any non-200 reply fails the whole build
                // through the IOException.
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException(_entry.uri + ": HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                // A cancel ends the read early. The lines read so far are still parsed, and build
                // then drops the result.
                while(!cancelled && (line = reader.readLine()) != null)
                {
                    // Lines are trimmed, so indented keys and trailing spaces do not affect
                    // parsing.
                    lines.add(line.trim());
                }
            }
            finally
            {
                connection.disconnect();
            }
            // The format is chosen by a .pls suffix or a first line of [playlist]; anything else
            // is parsed as M3U.
            boolean pls = _entry.uri.toLowerCase().endsWith(".pls")
                    || (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"));
            List<AudioItem> tracks = new ArrayList<>();
            if(pls)
            {
                for(String line : lines)
                {
                    int equals = line.indexOf('=');
                    if(line.toLowerCase().startsWith("file") && equals > 4)
                    {
                        String number = line.substring(4, equals);
                        tracks.add(listTrack(_entry, listUrl, line.substring(equals + 1).trim(),
                                plsValue(lines, "title" + number), plsValue(lines, "length" + number)));
                    }
                }
            }
            else
            {
                String title = null;
                String length = null;
                for(String line : lines)
                {
                    // #EXTINF:<length>,<title> is remembered and applied to the next location line
                    // only. For example, "#EXTINF:-1,Radio" gives length -1, a live stream titled
                    // Radio.
                    if(line.toUpperCase().startsWith("#EXTINF:"))
                    {
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        length = comma < 0 ? info.trim() : info.substring(0, comma).trim();
                        title = comma < 0 ? null : info.substring(comma + 1).trim();
                    }
                    else if(line.length() > 0 && !line.startsWith("#"))
                    {
                        tracks.add(listTrack(_entry, listUrl, line, title, length));
                        title = null;
                        length = null;
                    }
                }
            }
            return tracks;
        }

        private static AudioItem listTrack(AudioItem _entry, URL _listUrl, String _location, String _title, String _length)
                throws IOException
        {
            long length = 0;
            try
            {
                // Missing or unreadable lengths count as 0, which yields REMOTE; only a negative
                // length yields LIVE_STREAM.
                length = _length == null ? 0 : Long.parseLong(_length.trim());
            }
            catch(NumberFormatException e)
            {
                // an unreadable length is treated as none
            }
            // An empty or missing list title falls back to the entry's title, and the description
            // always comes from the entry.
            String title = _title == null || _title.length() == 0 ? _entry.title : _title;
            return new AudioItem(new URL(_listUrl, _location).toString(), title, _entry.description,
                    length < 0 ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE);
        }

        private static String plsValue(List<String> _lines, String _key)
        {
            for(String line : _lines)
            {
                int equals = line.indexOf('=');
                // Keys compare case-insensitively and the first matching line wins; the result is
                // null when the key is absent.
                if(equals > 0 && line.substring(0, equals).trim().equalsIgnoreCase(_key))
                {
                    return line.substring(equals + 1).trim();
                }
            }
            return null;
        }
    }

    /**
     * Reads to the end of the stream and decodes as UTF-8 in one go, so a multi-byte character
     * split across buffers is not damaged.
     */
    private static String readAll(InputStream _in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while((count = _in.read(buffer)) != -1)
        {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), Charset.forName("UTF-8"));
    }
}
