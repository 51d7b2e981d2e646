/*
 * Handles one download at a time on IntentService's worker thread. It broadcasts DOWNLOADING,
 * opens an HTTP connection with the caller's Accept header, rejects a non-200 code or a listed
 * MIME type, and copies the body to TO_PATH in 8 KB chunks. A CANCEL naming the URI is recorded in
 * cancelledUri from the main thread. The copy loop checks it between chunks, and a final check
 * picks the one closing broadcast. Every reply carries FROM_URI so receivers can match it to their
 * request.
 */
package com.peldano.preetharpal;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and answers DOWNLOADING when it starts,
 * then DOWNLOADED, ERROR or CANCELLED. A failed or cancelled download leaves no partial file.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.example.audioapp.FileDownloader.action.CANCEL";

    // The URI whose download a CANCEL asked to stop
    private volatile String cancelledUri;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    // A cancel is taken here on the main thread, because the worker is busy downloading.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelledUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }

        final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
        // Cleared as each download begins, so a CANCEL recorded for an earlier download does not
        // stop this one.
        cancelledUri = null;
        // Sent before the connection opens, so receivers learn the target path even if the request
        // then fails.
        sendBroadcast(reply("DOWNLOADING", fromUri).putExtra("com.example.audioapp.extra.TO_PATH", toPath));

        String error = null;

        try
        {
            final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER"));

            try
            {
                final int code = connection.getResponseCode();
                final String contentType = connection.getContentType();
                // Parameters are dropped: "audio/mpeg; charset=UTF-8" gives "audio/mpeg". A
                // response with no Content-Type header gets no type.
                final String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim();

                // Example: a 404 gives "HTTP 404 text/html". A 200 whose type is listed, say
                // text/html, gives "HTTP 200 text/html". In both cases nothing is written to the
                // file.
                if ((code != HttpURLConnection.HTTP_OK) || ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)))
                {
                    error = "HTTP " + code + " " + mimeType;
                }
                else
                {
                    error = copy(connection.getInputStream(), fromUri, toPath);
                }
            }
            finally
            {
                // In a finally block, so disconnect runs whether copy succeeded, failed or threw.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            // Covers a malformed URL, a failed connection and errors from getResponseCode; the
            // message is the exception's toString.
            error = e.toString();
        }

        // The cancel check comes before the error check, so a cancelled download answers CANCELLED
        // even if it also failed.
        if (fromUri.equals(cancelledUri))
        {
            // Decided once, here, so a cancel that lands as the copy ends still leaves no file.
            new File(toPath).delete();
            sendBroadcast(reply("CANCELLED", fromUri));
        }
        else if (error != null)
        {
            sendBroadcast(reply("ERROR", fromUri).putExtra("com.example.audioapp.extra.ERROR_MESSAGE", error));
        }
        else
        {
            // AUTOPLAY is passed back as the request gave it, or false when absent.
            sendBroadcast(reply("DOWNLOADED", fromUri)
                    .putExtra("com.example.audioapp.extra.TO_PATH", toPath)
                    .putExtra("com.example.audioapp.extra.AUTOPLAY", intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)));
        }
    }

    // Writes the body to the file, whether or not one is there; returns an error, or null.
    private String copy(final InputStream in, final String fromUri, final String toPath)
    {
        final File file = new File(toPath);
        String error = null;

        try
        {
            // FileOutputStream truncates an existing file, so an earlier file at the same path is
            // overwritten from the first byte.
            final OutputStream out = new FileOutputStream(file);

            try
            {
                final byte[] buffer = new byte[8192];
                int count;

                // Stops at end of stream, when read gives -1, or when this URI is cancelled. A
                // cancel leaves error null and keeps the partial file, which onHandleIntent then
                // deletes.
                while (!fromUri.equals(cancelledUri) && ((count = in.read(buffer)) > 0))
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
                in.close();
            }
        }
        catch (IOException e)
        {
            error = e.toString();
        }

        if (error != null)
        {
            // Deletes only after a failed copy; a cancelled copy is deleted by the caller.
            file.delete();
        }

        return error;
    }

    private static Intent reply(final String broadcast, final String fromUri)
    {
        // Example: "ERROR" gives an action ending in .broadcast.ERROR. CATEGORY_DEFAULT lets
        // filters that name it match.
        final Intent intent = new Intent("com.example.audioapp.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
        return intent;
    }
}
