/*
 * Holds no code of its own: the interface only nests StatusListener, which implementers register
 * to hear each cached entry's state changes.
 */
package net.fenrito.dev.masterkicauburungjalak;

/**
 * What a screen holds of the audio cache while it is connected, and the listener through which the
 * cache map reports each change of an entry's state.
 */
public interface ConnectionHelper
{
    interface StatusListener
    {
        /**
         * _filename is the entry's key, the source URI of the cached file.
         */
        void onStatusChanged(String _filename, CacheItem.CacheState _state);
    }
}
