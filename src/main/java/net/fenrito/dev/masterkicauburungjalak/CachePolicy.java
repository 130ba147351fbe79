/*
 * Checks the external storage state each time it is asked, and answers nothing from memory.
 * Reading cached copies needs any mounted state, while writing or downloading needs a writable
 * mount. Auto-download simply follows whether downloading is possible.
 */
package net.fenrito.dev.masterkicauburungjalak;

import android.os.Environment;

/**
 * When the audio cache may be used. The cached copies live on external storage, so everything
 * depends on its state.
 */
public class CachePolicy
{
    /**
     * Cached copies can be read: external storage is mounted, writable or not.
     */
    public static boolean isExternalCacheEnabled()
    {
        String state = Environment.getExternalStorageState();

        // A read-only mount still counts, so existing copies can play while new downloads are
        // refused.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads are started without being asked again whenever downloading is possible.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return canDownload();
    }

    /**
     * Cached copies can be written and deleted: external storage is mounted writable.
     */
    public static boolean canDownload()
    {
        // Only MEDIA_MOUNTED allows writing, so a read-only mount or missing storage blocks
        // downloads and deletion.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
