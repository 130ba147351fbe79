/*
 * Holds the artist, album and year of a track. read fills it from a retriever through tag, and
 * release frees the retriever; the metadata tasks call read and then always call release.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file shown in the track-info dialog. A missing tag is an empty string.
 */
public class TrackInfo
{
    public final String artist;

    public final String album;

    public final String year;

    public TrackInfo(String _artist, String _album, String _year)
    {
        artist = _artist;
        album = _album;
        year = _year;
    }

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static TrackInfo read(MediaMetadataRetriever _retriever)
    {
        return new TrackInfo(tag(_retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(_retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(_retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever _retriever, int _key)
    {
        String value = _retriever.extractMetadata(_key);
        // Trimming drops padding around tags, so padded or missing tags both end up as clean
        // strings.
        return value != null ? value.trim() : "";
    }

    static void release(MediaMetadataRetriever _retriever)
    {
        try
        {
            _retriever.release();
        }
        catch (IOException e)
        {
            // The retriever is dropped either way.
        }
    }
}
