/*
 * Works on IntentService's single worker thread. Each intent names a file, whose bytes are read
 * whole, decoded as UTF-8 JSON and turned key by key into the CacheItems of a new AudioCacheMap. A
 * CANCEL is caught in onStartCommand and sets a flag that the parse loop checks between keys.
 * Every non-CANCEL intent ends in exactly one broadcast that carries the FILENAME back, with the
 * map attached only on LOADED.
 */
package com.peldano.preetharpal;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads a cache file, one of the app's private files, into an AudioCacheMap and answers LOADED
 * with the map, ERROR, or CANCELLED when a CANCEL came while it read.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String ACTION_CANCEL = "com.example.audioapp.AudioCacheLoader.action.CANCEL";

    // Never reset, as in the playlist managers: a cancelled instance stops itself.
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    // A cancel is taken here on the main thread, since the worker may be busy reading.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            stopSelf();
        }

        // The CANCEL still goes to super and into the queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }

        final String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        final Intent reply = new Intent();
        // Receivers whose filters add CATEGORY_DEFAULT match only if the reply carries it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioapp.extra.FILENAME", fileName);

        try
        {
            // Sized from the file's length. A missing file gives length 0, and openFileInput then
            // throws FileNotFoundException, which ends in ERROR.
            final byte[] bytes = new byte[(int) getFileStreamPath(fileName).length()];
            final DataInputStream in = new DataInputStream(openFileInput(fileName));

            try
            {
                // readFully throws EOFException if the file holds fewer bytes than that length,
                // which also ends in ERROR.
                in.readFully(bytes);
            }
            finally
            {
                in.close();
            }

            final JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            final AudioCacheMap map = new AudioCacheMap();

            // Expected layout:
            // {"track1":{"status":"DOWNLOADED","filePath":"…","downloaded":true,"progress":100}}.
            // A cancel stops the loop between keys, and the partly filled map is discarded.
            for (Iterator<String> items = json.keys(); items.hasNext() && !cancelled; )
            {
                final String item = items.next();
                final JSONObject values = json.getJSONObject(item);
                final CacheItem cacheItem = new CacheItem();
                // valueOf throws IllegalArgumentException for a name not in CacheState, and a
                // missing key throws JSONException; both are caught as ERROR.
                cacheItem.status = CacheItem.CacheState.valueOf(values.getString("status"));
                cacheItem.filePath = values.getString("filePath");
                cacheItem.downloaded = values.getBoolean("downloaded");
                cacheItem.progress = values.getInt("progress");
                map.items.put(item, cacheItem);
            }

            if (cancelled)
            {
                reply.setAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            }
            else
            {
                reply.setAction("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
                reply.putExtra("com.example.audioapp.extra.AUDIO_CACHE", map);
            }
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            reply.setAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
        }

        sendBroadcast(reply);
    }
}
