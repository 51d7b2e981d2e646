/*
 * A mutable record whose package-private fields are written directly by AudioCacheMap and the
 * loader; its field defaults define the empty item.
 */
package com.peldano.preetharpal;

// One item of the audio cache: its status, the path of its file, and how far it was downloaded.
public class CacheItem
{
    public enum CacheState
    {
        /**
         * The loader and the parcel rebuild these by name with valueOf, so renaming a constant
         * breaks reading saved cache files.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    CacheState status = CacheState.NONE;
    String filePath = "";
    boolean downloaded;
    int progress;

    // An item with status NONE, no path, not downloaded
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
