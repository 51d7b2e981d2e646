/*
 * Keeps one CacheItem per URI in a HashMap. The setters create the item on first use through put.
 * The getters answer an unknown URI with a fresh empty CacheItem and never add it. Only
 * setItemStatus, called directly or through setItemProgressStatus, notifies the listener.
 * writeToParcel and CREATOR move the entries in one fixed order so the map can travel in intent
 * extras.
 */
package com.peldano.preetharpal;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.peldano.preetharpal.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * An AudioCacheStore over a map from item URI to CacheItem. It goes to the saver and comes back
 * from the loader as a Parcelable; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so that AudioCacheLoader and AudioCacheSaver fill and read it directly.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();
    private AudioCacheStore.CacheStatusListener listener;

    // The item, added to the map if it is not there yet
    private CacheItem put(final String item)
    {
        CacheItem cacheItem = items.get(item);

        if (cacheItem == null)
        {
            cacheItem = new CacheItem();
            items.put(item, cacheItem);
        }

        return cacheItem;
    }

    @Override
    public CacheItem getItem(final String item)
    {
        final CacheItem cacheItem = items.get(item);
        // The empty item returned for an unknown URI is never stored, so writing to it changes
        // nothing in the map.
        return (cacheItem != null) ? cacheItem : CacheItem.empty();
    }

    // A folder for the app under the external storage directory; the map has no context to ask.
    @Override
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "com.peldano.preetharpal").getPath();
    }

    @Override
    public void setListener(final AudioCacheStore.CacheStatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(final String item, final int progress)
    {
        put(item).progress = progress;
    }

    @Override
    public void setItemProgressStatus(final String item, final int progress, final CacheState state)
    {
        put(item).progress = progress;
        setItemStatus(item, state);
    }

    @Override
    public void setItemStatus(final String item, final CacheState state)
    {
        // The status is stored before the listener runs, so a listener that calls getStatus sees
        // the new state.
        put(item).status = state;

        if (listener != null)
        {
            listener.onStatusChanged(item, state);
        }
    }

    @Override
    public void setItemPath(final String item, final String filePath)
    {
        put(item).filePath = filePath;
    }

    @Override
    public void setItemDownloaded(final String item, final boolean downloaded)
    {
        put(item).downloaded = downloaded;
    }

    @Override
    public boolean containsItem(final String item)
    {
        return items.containsKey(item);
    }

    @Override
    public boolean isCached(final String item)
    {
        // Through the empty item, an unknown URI reads as not cached with status NONE.
        return getItem(item).downloaded;
    }

    @Override
    public CacheState getStatus(final String item)
    {
        return getItem(item).status;
    }

    @Override
    public String getFilePath(final String item)
    {
        return getItem(item).filePath;
    }

    // A file name made from the URI, with every character that a file name may not hold replaced
    @Override
    public String getTempFileName(final String item)
    {
        // Example: "a b/c?.mp3" becomes "a_b_c_.mp3"; letters, digits, dot, underscore and hyphen
        // are kept.
        return item.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createTempPath(final String item)
    {
        return new File(getDirectory(), getTempFileName(item)).getPath();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // Writes the count first, then for each entry the key, status name, path, downloaded as 1
        // or 0, and progress. CREATOR reads in exactly this order, so both must change together.
        dest.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            final CacheItem cacheItem = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(cacheItem.status.name());
            dest.writeString(cacheItem.filePath);
            dest.writeInt(cacheItem.downloaded ? 1 : 0);
            dest.writeInt(cacheItem.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source)
        {
            final AudioCacheMap map = new AudioCacheMap();

            // Reads count entries in writeToParcel's order; put merges a repeated key into one
            // item.
            for (int count = source.readInt(); count > 0; count--)
            {
                final CacheItem cacheItem = map.put(source.readString());
                cacheItem.status = CacheState.valueOf(source.readString());
                cacheItem.filePath = source.readString();
                cacheItem.downloaded = source.readInt() != 0;
                cacheItem.progress = source.readInt();
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
