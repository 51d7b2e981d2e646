/*
 * Callers pass a single path to execute. The Boolean from the worker thread reaches the callback
 * through onPostExecute.
 */
package com.peldano.preetharpal;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and hands the result to the callback on the main thread.
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDeleteFinished(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(final DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        // Only paths[0] is used. File.delete returns false for a missing file or a non-empty
        // directory, and the callback gets that false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean result)
    {
        callback.onDeleteFinished(result);
    }
}
