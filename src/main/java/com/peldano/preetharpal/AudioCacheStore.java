/*
 * Declares the cache operations with no state of their own. AudioCacheMap implements them and is
 * handed between the loader and the saver.
 */
package com.peldano.preetharpal;

// The operations on the audio cache; items are named by their URI.
public interface AudioCacheStore
{
    interface CacheStatusListener
    {
        /**
         * Receives the new state. AudioCacheMap calls it only from setItemStatus, never for
         * progress, path or downloaded changes.
         */
        void onStatusChanged(String item, CacheItem.CacheState status);
    }

    CacheItem getItem(String item);

    String getDirectory();

    void setListener(CacheStatusListener listener);

    void setItemProgress(String item, int progress);

    void setItemProgressStatus(String item, int progress, CacheItem.CacheState state);

    void setItemStatus(String item, CacheItem.CacheState state);

    void setItemPath(String item, String filePath);

    void setItemDownloaded(String item, boolean downloaded);

    boolean containsItem(String item);

    boolean isCached(String item);

    CacheItem.CacheState getStatus(String item);

    String getFilePath(String item);

    String getTempFileName(String item);

    String createTempPath(String item);
}
