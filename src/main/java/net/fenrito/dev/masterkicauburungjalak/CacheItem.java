/*
 * Holds one immutable entry of the audio cache map, built through the constructor or empty().
 * Because the fields are final, an entry can be shared across threads, and any change means a new
 * instance.
 */
package net.fenrito.dev.masterkicauburungjalak;

/**
 * One entry of the audio cache map: where the cached copy of a source URI lives, whether that copy
 * is complete, the entry's state and its stored progress. Immutable, so a map can hand it to any
 * thread; the map replaces an entry when it changes.
 */
public class CacheItem
{
    public enum CacheState
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Absolute path of the cached copy, "" when there is none.
     */
    public final String fileName;

    /**
     * True only when the cached copy is complete. An entry can have a file name and still be false
     * while downloading.
     */
    public final boolean downloaded;

    public final CacheState state;

    /**
     * The stored download progress. Its range is not checked here.
     */
    public final int progress;

    CacheItem(String _fileName, boolean _downloaded, CacheState _state, int _progress)
    {
        fileName = _fileName;
        downloaded = _downloaded;
        state = _state;
        progress = _progress;
    }

    static CacheItem empty()
    {
        // The starting entry: no file, not downloaded, READY, and zero progress.
        return new CacheItem("", false, CacheState.READY, 0);
    }
}
