/*
 * Describes one track as a Parcelable value holding its uri, the texts shown for it, and a
 * TrackType source. Identity is decided by isSameTrack and areSame, which compare uri, source and
 * title. The player uses them to tell a resumed track from a new one. writeToParcel and CREATOR
 * move the fields in one fixed order, with the source sent as its enum name or null, so the two
 * must change together.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (a file name under the playlist folder in the assets, or a
 * URL), what kind it is, and the texts shown and shared for it.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds of track. The names are those of the screens' track-types arrays.
     */
    public enum TrackType
    {
        ASSET,
        REMOTE,
        LIVE_STREAM,
        PLAYLIST;

        public boolean isLiveStream()
        {
            // Only LIVE_STREAM counts as live. The player gives such a track a duration of -1, so
            // it cannot be sought.
            return this == LIVE_STREAM;
        }
    }

    public String uri;

    public String title;

    public String description;

    public String artist;

    public String album;

    public String year;

    public TrackType source;

    AudioItem(String _uri, String _title, String _description, TrackType _source)
    {
        uri = _uri;
        title = _title;
        description = _description;
        source = _source;
    }

    /**
     * Stands for "no track": it is never the same track as a real one.
     */
    public static AudioItem empty()
    {
        return new AudioItem(null, null, null, null);
    }

    public static boolean areSame(AudioItem _first, AudioItem _second)
    {
        // Two nulls, or the same object, are always the same. Otherwise the first must be non-null
        // and isSameTrack decides, so areSame(null, x) is false for any non-null x.
        return _first == _second || (_first != null && _first.isSameTrack(_second));
    }

    /**
     * The same location, kind and title; an empty item matches no real track.
     */
    public boolean isSameTrack(AudioItem _other)
    {
        // A null uri never matches, so an empty item is not even the same track as itself. Titles
        // are compared null-safely: two null titles match, and a null title never matches "x".
        return _other != null && uri != null && uri.equals(_other.uri) && source == _other.source
                && (title == null ? _other.title == null : title.equals(_other.title));
    }

    /**
     * A file bundled in the app's assets, under the playlist folder.
     */
    public boolean isAsset()
    {
        return source == TrackType.ASSET;
    }

    /**
     * The uri is a URL (a remote file, a live stream or a list).
     */
    public boolean isRemote()
    {
        // A null source, as in an empty item, is neither asset nor remote.
        return source != null && source != TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable()
    {
        return source == TrackType.REMOTE;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel _dest, int _flags)
    {
        _dest.writeString(uri);
        _dest.writeString(title);
        _dest.writeString(description);
        _dest.writeString(artist);
        _dest.writeString(album);
        _dest.writeString(year);
        // The source goes as its enum name, or null for an empty item. The reads in CREATOR must
        // follow this exact order.
        _dest.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel _in)
        {
            // Java evaluates arguments left to right, so these three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(_in.readString(), _in.readString(), _in.readString(), null);
            item.artist = _in.readString();
            item.album = _in.readString();
            item.year = _in.readString();
            String source = _in.readString();
            // valueOf throws IllegalArgumentException for a name that TrackType does not have.
            item.source = source == null ? null : TrackType.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int _size)
        {
            return new AudioItem[_size];
        }
    };
}
