/*
 * On IntentService's worker thread, takes the AudioCacheMap from the AUDIO_CACHE extra and builds
 * one JSON object keyed by URI, in the layout AudioCacheLoader reads. It then writes that object
 * as UTF-8 to the named private file. A CANCEL caught in onStartCommand sets a flag that is
 * checked once, after the JSON is built and before the file is opened.
 */
package com.peldano.preetharpal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the AudioCacheMap it is handed to a cache file, one of the app's private files, and
 * answers SAVED, ERROR, or CANCELLED when a CANCEL came before the file was written.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String ACTION_CANCEL = "com.example.audioapp.AudioCacheSaver.action.CANCEL";

    // Never reset, as in the playlist managers: a cancelled instance stops itself.
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    // A cancel is taken here on the main thread, since the worker may be busy writing.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            stopSelf();
        }

        // The CANCEL intent is queued as well; onHandleIntent returns at once for it.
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
        final AudioCacheMap map = intent.getParcelableExtra("com.example.audioapp.extra.AUDIO_CACHE");
        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioapp.extra.FILENAME", fileName);

        try
        {
            final JSONObject json = new JSONObject();

            for (Map.Entry<String, CacheItem> entry : map.items.entrySet())
            {
                final CacheItem cacheItem = entry.getValue();
                // Each entry becomes {"status","filePath","downloaded","progress"}, the same keys
                // and types the loader reads back.
                json.put(entry.getKey(), new JSONObject()
                        .put("status", cacheItem.status.name())
                        .put("filePath", cacheItem.filePath)
                        .put("downloaded", cacheItem.downloaded)
                        .put("progress", cacheItem.progress));
            }

            // Checked only here. Once the file is opened, the write runs to the end and answers
            // SAVED even if a CANCEL arrives meanwhile.
            if (cancelled)
            {
                reply.setAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            }
            else
            {
                // MODE_PRIVATE replaces any earlier content of the file instead of appending to
                // it.
                final OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);

                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }

                reply.setAction("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            }
        }
        catch (IOException | JSONException e)
        {
            // getBytes can throw UnsupportedEncodingException and openFileOutput
            // FileNotFoundException, both of which are IOExceptions.
            reply.setAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
        }

        sendBroadcast(reply);
    }
}
