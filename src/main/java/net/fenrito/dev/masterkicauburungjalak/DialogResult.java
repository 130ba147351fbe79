/*
 * Immutable value of one status-page reading: every field is fixed in the constructor, and the
 * shared EMPTY instance lets callers test for a missing reading with ==.
 */
package net.fenrito.dev.masterkicauburungjalak;

/**
 * What the status page of a live stream's server says: listener counts, stream status, bitrate
 * and the song being played. empty() stands for "no status known" and is compared by reference.
 */
public class DialogResult
{
    /**
     * All-zero counts and an empty title. Callers tell it apart from a real reading only by
     * identity, since a genuine page could hold the same values.
     */
    private static final DialogResult EMPTY = new DialogResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;

    /**
     * 1 when the stream has a source and is online, 0 when it is not.
     */
    public final int status;

    public final int peakListeners;

    public final int maxListeners;

    public final int uniqueListeners;

    /**
     * In kbit/s.
     */
    public final int bitrate;

    private final String songTitle;

    public DialogResult(int _currentListeners, int _status, int _peakListeners, int _maxListeners,
            int _uniqueListeners, int _bitrate, String _songTitle)
    {
        currentListeners = _currentListeners;
        status = _status;
        peakListeners = _peakListeners;
        maxListeners = _maxListeners;
        uniqueListeners = _uniqueListeners;
        bitrate = _bitrate;
        // Null becomes empty, so getSongTitle never returns null.
        songTitle = _songTitle != null ? _songTitle : "";
    }

    public static DialogResult empty()
    {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    public String getSongTitle()
    {
        return songTitle;
    }
}
