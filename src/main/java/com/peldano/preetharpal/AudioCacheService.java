/*
 * Keeps the in-memory audio cache inside an Android service and hands its file work to other
 * services: downloads go to FileDownloader, saves to AudioCacheSaver and loads to
 * AudioCacheLoader, each started with an Intent. Their results come back as app-local broadcasts.
 * Three inner receivers match each result against the URI or file name currently in flight, update
 * the cache map, and re-broadcast the outcome as AudioCache events. Each status change reported by
 * the map's listener is broadcast as STATUS_CHANGE and then passed to the single client listener,
 * if one is set. A load that must wait for a save is chained through pendingFileName, which the
 * saver receiver hands to load once that save reports back.
 */
package com.peldano.preetharpal;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.peldano.preetharpal.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegating each getter and setter to the current cache map, and
 * adds the download, delete, load and save operations that run through other services.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
    /**
     * Reassigned in onCreate, on each successful load and in onDestroy, so a reference to the map
     * held elsewhere can point at a map the service no longer uses.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    // Receiver to get the results from the file downloader
    private FileDownloaderReceiver downloaderReceiver;
    private boolean saving;
    /**
     * Name of the file being saved, or empty when no save is in flight; startSave skips a request
     * for this same name, and AudioCacheSaverReceiver ignores results for any other name.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean loading;
    /**
     * Name of the file being loaded, or empty; load skips a repeat of this name, and
     * AudioCacheLoaderReceiver ignores results that name any other file.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    // Status listener set by a client
    private AudioCacheStore.CacheStatusListener listener;
    /**
     * Set only when a load completes; onDestroy and requestSave save the map back under this name.
     * While it is still empty, startSave rejects it, so nothing is saved before the first load.
     */
    private String loadedFileName = "";
    /**
     * File to load once the current save reports back; set by requestSave, consumed by the saver
     * receiver, and cleared whenever that same file is loaded or is already the loaded one.
     */
    private String pendingFileName = "";
    private final Handler handler = new Handler();

    // Return true so that onRebind is called when clients bind again
    @Override
    public boolean onUnbind(final Intent intent)
    {
        return true;
    }

    // Create the local binder that gives clients access to the internal service functions
    @Override
    public IBinder onBind(final Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    // Initialize the service
    @Override
    public void onCreate()
    {
        // The field initializer already creates a map, so this branch only replaces a null map or
        // the shared EMPTY map, giving the service its own instance before the listener is
        // attached.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap();
        }

        // Each status change in the map is broadcast first and then passed to the client listener.
        // The loader receiver attaches the same forwarding to any map that a load swaps in,
        // because that map replaces this one.
        cache.setListener(new AudioCacheStore.CacheStatusListener()
        {
            @Override
            public final void onStatusChanged(final String item, final CacheItem.CacheState status)
            {
                AudioCacheService.this.broadcastStatusChange(item, status);

                if (AudioCacheService.this.listener != null)
                {
                    AudioCacheService.this.listener.onStatusChanged(item, status);
                }
            }
        });

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field again.
        if (downloaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            // Every broadcast sent in this file adds CATEGORY_DEFAULT, and the filters list that
            // category so those broadcasts pass the category test.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                this.registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                this.registerAppReceiver(saverReceiver, filter);
                // An empty savingFileName means no save is in flight, so startSave accepts the
                // first request for any non-empty name.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                this.registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    // Clean up the service and any receivers, then save the loaded cache.
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final save below, so the SAVED, CANCELLED or ERROR
        // result of that save is not delivered to this service.
        if (downloaderReceiver != null)
        {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Clearing savingFileName here also lets the save below go ahead when the same file
            // was already being saved.
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null)
        {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // Writes the map back to the last loaded file. If no load has completed, loadedFileName is
        // still empty and startSave does nothing.
        startSave(loadedFileName);

        if (cache != null)
        {
            // Detaching the listener stops later status changes from producing broadcasts or
            // client callbacks once the service is gone.
            cache.setListener(null);
        }

        // With cache null, every getter returns its empty default, setters do nothing, and load,
        // startSave, download and deleteItem skip their work.
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Dispatches on the Intent action. START and SET_ITEM are accepted but change nothing, and
        // an unmatched action falls through to the return.
        final String action = intent.getAction();

        if (action.equals("com.example.audioapp.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to the default cache file name, so
            // SAVE_CACHE always has a name to save under.
            if ((fileName == null) || (fileName.length() == 0))
            {
                fileName = "com.example.audioapp_cache.dat";
            }

            // Saves at once under the given name rather than going through requestSave, so no
            // pending load is queued.
            this.startSave(fileName);
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

            if ((fileName == null) || (fileName.length() == 0))
            {
                // Same default as SAVE_CACHE; load still skips the request if this name is already
                // being loaded.
                fileName = "com.example.audioapp_cache.dat";
            }

            this.load(fileName);
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD"))
        {
            // OVERWRITE and AUTOPLAY default to false when the extras are absent, and the boolean
            // result of download is dropped.
            this.download(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"), intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false), intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false));
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.DELETE"))
        {
            // The FROM_URI extra is the cache key of the item whose local file is deleted.
            this.deleteItem(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"));
        }

        // Dont restart this service if it gets terminated
        return Service.START_NOT_STICKY;
    }

    // Return an item from the AudioCache
    @Override
    public final CacheItem getItem(final String item)
    {
        // Each getter returns a neutral default while cache is null: an empty item, an empty
        // string, false or NONE.
        if (cache != null)
        {
            return cache.getItem(item);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    // Return the directory that the cache files are saved to
    @Override
    public final String getDirectory()
    {
        if (cache != null)
        {
            return cache.getDirectory();
        }
        else
        {
            return "";
        }
    }

    @Override
    public final void setListener(final AudioCacheStore.CacheStatusListener listener)
    {
        // Only one client listener is kept; a new call replaces the previous one and null removes
        // it. The map's listener calls it after the STATUS_CHANGE broadcast.
        this.listener = listener;
    }

    @Override
    public final void setItemProgress(final String item, final int progress)
    {
        if (cache != null)
        {
            cache.setItemProgress(item, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(final String item, final int progress, final CacheItem.CacheState state)
    {
        if (cache != null)
        {
            cache.setItemProgressStatus(item, progress, state);
        }
    }

    @Override
    public final void setItemStatus(final String item, final CacheState state)
    {
        if (cache != null)
        {
            cache.setItemStatus(item, state);
        }
    }

    @Override
    public final void setItemPath(final String item, final String filePath)
    {
        if (cache != null)
        {
            cache.setItemPath(item, filePath);
        }
    }

    @Override
    public final void setItemDownloaded(final String item, final boolean downloaded)
    {
        if (cache != null)
        {
            cache.setItemDownloaded(item, downloaded);
        }
    }

    @Override
    public final boolean containsItem(final String item)
    {
        if (cache != null)
        {
            return cache.containsItem(item);
        }
        else
        {
            return false;
        }
    }

    @Override
    public final boolean isCached(final String item)
    {
        if (cache != null)
        {
            return cache.isCached(item);
        }
        else
        {
            return false;
        }
    }

    @Override
    public final CacheState getStatus(final String item)
    {
        if (cache != null)
        {
            return cache.getStatus(item);
        }
        else
        {
            return CacheState.NONE;
        }
    }

    @Override
    public final String getFilePath(final String item)
    {
        if (cache != null)
        {
            return cache.getFilePath(item);
        }
        else
        {
            return "";
        }
    }

    @Override
    public final String getTempFileName(final String item)
    {
        if (cache != null)
        {
            return cache.getTempFileName(item);
        }
        else
        {
            return "";
        }
    }

    @Override
    public final String createTempPath(final String item)
    {
        if (cache != null)
        {
            return cache.createTempPath(item);
        }
        else
        {
            return "";
        }
    }

    // Register a receiver for broadcasts sent from within this app
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
    {
        // From API level TIRAMISU onward, the RECEIVER_NOT_EXPORTED flag keeps broadcasts from
        // other apps away from the receiver; earlier levels use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            this.registerReceiver(receiver, filter);
        }
    }

    // Load the cache asynchronously
    final void load(final String fileName)
    {
        // Skips null or empty names, a destroyed service, and a repeat of the file already being
        // loaded. Loading a different file while one is in flight starts a second loader: after
        // load("a") then load("b"), loadingFileName is "b" and the LOADED result for "a" is
        // ignored.
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && !fileName.equals(loadingFileName))
        {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;

            // The loader runs as a separate service and reports back through
            // AudioCacheLoaderReceiver; the map is not replaced until its LOADED broadcast
            // arrives.
            startService(intent);

            // This file is now being loaded directly, so the pending name is cleared to keep the
            // saver receiver from loading it again.
            if (fileName.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }

    // Save the cache asynchronously
    private void startSave(final String fileName)
    {
        // Same guards as load: the request is dropped when the name is null or empty, the map is
        // null, or that name is already being saved.
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && !fileName.equals(savingFileName))
        {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is sent to the saver inside the Intent. The cast holds because cache is only
            // ever assigned AudioCacheMap values in this class.
            intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;

            startService(intent);
        }
    }

    /**
     * The outcome is a load, with a save first when needed. With loadedFileName "a":
     * requestSave("a") only clears pendingFileName, and requestSave("b") saves "a" and queues "b".
     * With nothing loaded yet, requestSave("b") loads "b" at once. fileName must not be null, and
     * an empty name does nothing.
     */
    public final void requestSave(String fileName)
    {
        // Load the given cache file; if another cache file is loaded, it is saved first and the
        // given one is loaded once the save has finished.
        if (fileName.length() > 0)
        {
            // If a save of loadedFileName is already in flight, startSave skips the new one, but
            // the pending load still runs when that earlier save reports back.
            if ((loadedFileName == null) || (loadedFileName.length() == 0))
            {
                // Nothing is loaded yet, so there is nothing to save first and the file loads
                // straight away.
                load(fileName);
            }
            else if (!fileName.equals(loadedFileName))
            {
                // Remember the file to load once the save has finished
                pendingFileName = fileName;

                // Save the currently loaded cache
                startSave(loadedFileName);
            }
            else
            {
                // The requested file is already the loaded one, so any queued load of another file
                // is dropped.
                pendingFileName = "";
            }
        }
    }

    // Download an item into the cache
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay)
    {
        // Returns false for a null or empty URI, after onDestroy, or when ConnectionPolicy
        // refuses. True means either the file was already present or a download was started, not
        // that the download finished.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            // Without overwrite, an item marked cached whose file still exists is set READY and
            // reported as ALREADY_IN_CACHE without starting a download. If the file is gone,
            // control falls through to a fresh download.
            if (!overwrite && cache.isCached(fromUri))
            {
                final String destinationFileName = cache.getFilePath(fromUri);
                final File file = new File(destinationFileName);

                if (file.exists())
                {
                    cache.setItemStatus(fromUri, CacheItem.CacheState.READY);

                    final Intent intent = new Intent();
                    intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                    intent.putExtra("com.example.audioapp.extra.TO_PATH", destinationFileName);
                    intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoPlay);
                    this.sendBroadcast(intent);

                    return true;
                }
            }

            // A download starts only while ConnectionPolicy.isAllowed() returns true; otherwise
            // the item keeps its status and false is returned.
            if (ConnectionPolicy.isAllowed())
            {
                // The item stays QUEUED until the downloader's DOWNLOADING broadcast arrives, and
                // cancelDownload acts only on DOWNLOADING items.
                cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Make sure the cache directory exists
                final File cacheDirectory = new File(cache.getDirectory());
                cacheDirectory.mkdirs();

                // Record the item's temp path
                final String tempPath = cache.createTempPath(fromUri);
                // TO_PATH below is read back from the map after this temp path has been stored on
                // the item.
                cache.setItemPath(fromUri, tempPath);

                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                // The URI of the file to download
                intent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                // The destination path on the local file system
                intent.putExtra("com.example.audioapp.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoPlay);
                // The downloader always receives OVERWRITE false; the caller's overwrite flag only
                // decides whether the cached-file shortcut above is taken.
                intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Start downloading the file
                startService(intent);

                return true;
            }
        }

        return false;
    }

    // Cancel a download
    public final void cancelDownload(final String item)
    {
        // Only an item in the DOWNLOADING state gets a CANCEL sent to FileDownloader. QUEUED items
        // and every other state are left unchanged, and the caller is not told which case applied.
        if ((cache != null) && (item != null) && (item.length() > 0))
        {
            CacheItem.CacheState status = cache.getStatus(item);

            if (status != CacheItem.CacheState.QUEUED)
            {
                if (status == CacheItem.CacheState.DOWNLOADING)
                {
                    // The explicit action and component send CANCEL to FileDownloader for the URI
                    // given in FROM_URI.
                    final Intent intent = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.example.audioapp.extra.FROM_URI", item);
                    startService(intent);
                }
            }
        }
    }

    // Delete an item from local storage asynchronously
    public final boolean deleteItem(final String fileName)
    {
        // Returns false for a null or empty name, after onDestroy, when ConnectionPolicy refuses,
        // or when the item is not cached. Returns true when a delete is started, and also when the
        // path is empty or the file is already missing.
        if ((cache != null) && (fileName != null) && (fileName.length() > 0))
        {
            if (ConnectionPolicy.isAllowed())
            {
                if (cache.isCached(fileName))
                {
                    final String filePath = cache.getFilePath(fileName);

                    if ((filePath != null) && (filePath.length() > 0))
                    {
                        final File file = new File(filePath);

                        if (file.exists())
                        {
                            // Success marks the item not downloaded and READY and broadcasts
                            // DELETED with the URI and path. Failure broadcasts ERROR with a
                            // localized message and leaves the item's flags as they were.
                            final FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onDeleteFinished(final boolean result)
                                {
                                    if (result)
                                    {
                                        cache.setItemDownloaded(fileName, false);
                                        cache.setItemStatus(fileName, CacheItem.CacheState.READY);

                                        final Intent deletedIntent = new Intent();
                                        deletedIntent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
                                        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        deletedIntent.putExtra("com.example.audioapp.extra.FROM_URI", fileName);
                                        deletedIntent.putExtra("com.example.audioapp.extra.TO_PATH", filePath);
                                        AudioCacheService.this.sendBroadcast(deletedIntent);
                                    }
                                    else
                                    {
                                        final String message = getString(R.string.unable_to_delete_file, filePath);

                                        final Intent errorIntent = new Intent();
                                        errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errorIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
                                        errorIntent.putExtra("com.example.audioapp.extra.FILE", fileName);
                                        AudioCacheService.this.sendBroadcast(errorIntent);
                                    }
                                }
                            };

                            // The method returns true right after starting the task; whether the
                            // delete worked reaches the service only through the callback above.
                            final FileDeleteTask task = new FileDeleteTask(callback);
                            task.execute(filePath);
                            return true;
                        }
                        else
                        {
                            // The file is already gone, so the item is brought in line with the
                            // disk directly and no DELETED broadcast is sent.
                            cache.setItemDownloaded(fileName, false);
                            cache.setItemStatus(fileName, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    // Broadcast that a cache load or save was cancelled
    final void broadcastCancelled(final String fileName)
    {
        // Used by both the saver and the loader receiver; the FILENAME extra is the only thing
        // telling listeners which file was cancelled.
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.example.audioapp.extra.FILENAME", fileName);

        sendBroadcast(cancelledIntent);
    }

    // Broadcast that the status of an item changed
    final void broadcastStatusChange(final String item, final CacheItem.CacheState status)
    {
        final Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so a receiver can turn it back into a
        // CacheState with valueOf.
        statusChangeIntent.putExtra("com.example.audioapp.extra.STATUS", status.name());
        statusChangeIntent.putExtra("com.example.audioapp.extra.FILE", item);

        sendBroadcast(statusChangeIntent);
    }

    /**
     * Generic ERROR with an empty FILE extra and no ERROR_MESSAGE. It is sent for saver and loader
     * failures, and for downloader errors that carry no message text.
     */
    final void broadcastError()
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.audioapp.extra.FILE", "");

        sendBroadcast(errorIntent);
    }

    /**
     * Turns downloader results into cache updates and AudioCache broadcasts, ignoring any URI not
     * already in the map. It reads the cache field when each broadcast arrives, so results apply
     * to whichever map is current, including one swapped in by a load.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // This branch has no return, so control goes on to the later action checks, none of
            // which match DOWNLOADING.
            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
                {
                    final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    cache.setItemStatus(fromUri, CacheState.DOWNLOADING);

                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
                {
                    final String toPath = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                    // Setting the flag before the status means anything notified of DOWNLOADED
                    // through the map's listener already finds the item flagged as downloaded.
                    cache.setItemDownloaded(fromUri, true);
                    cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);

                    final Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.example.audioapp.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.example.audioapp.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoPlay);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }

                return;
            }


            if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
                {
                    // Only the item status changes; no separate AudioCache broadcast is sent here
                    // for a cancelled download.
                    cache.setItemStatus(fromUri, CacheState.CANCELLED);
                }

                return;
            }

            if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
                {
                    // The item is set to ERROR first. A message from the downloader is forwarded
                    // with the URI; otherwise the generic error is sent.
                    cache.setItemStatus(fromUri, CacheState.ERROR);

                    String error = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");

                    if (error != null && error.length() > 0)
                    {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.example.audioapp.extra.FILE", fromUri);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Each saver result is matched against savingFileName, so a result for another name, or one
     * arriving after savingFileName is cleared, is ignored. Every matching outcome (saved,
     * cancelled or failed) ends the save and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // load clears pendingFileName itself when it accepts the name, and the
                        // line below clears it as well. That way the pending name is dropped even
                        // when load refuses it, for example because that file is already loading.
                        AudioCacheService.this.load(pendingFileName);
                        pendingFileName = "";
                    }
                }

                return;
            }

            if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        AudioCacheService.this.load(pendingFileName);
                        pendingFileName = "";
                    }
                }

                return;
            }

            if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        AudioCacheService.this.load(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Accepts only results for loadingFileName. On LOADED the whole map is replaced by the one in
     * the Intent, so item state held only in the previous map does not carry over.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                // Only handle the file that is being loaded
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // From here on, onDestroy and requestSave save back to this file.
                    loadedFileName = fileName;

                    // Get the cache created by the AudioCacheLoader, passed as a Parcelable
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.example.audioapp.extra.AUDIO_CACHE");

                    // Clears a queued request for this same file so it is not loaded a second time
                    // after a save.
                    if (fileName.equals(pendingFileName))
                    {
                        pendingFileName = "";
                    }

                    // Set the status listener
                    cache.setListener(new AudioCacheStore.CacheStatusListener()
                    {
                        // Same forwarding as the listener set in onCreate: broadcast first, then
                        // the client listener.
                        @Override
                        public final void onStatusChanged(final String item, final CacheItem.CacheState status)
                        {
                            AudioCacheService.this.broadcastStatusChange(item, status);

                            if (AudioCacheService.this.listener != null)
                            {
                                AudioCacheService.this.listener.onStatusChanged(item, status);
                            }
                        }
                    });

                    // Let the UI know that the cache file has been loaded and that the cache is ready.
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.example.audioapp.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    // Clearing loadingFileName lets a later load of the same file go through
                    // again.
                    loading = false;
                    loadingFileName = "";
                }

                return;
            }

            if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                // Only handle the file that is being loaded
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // A cancelled or failed load keeps the previous map and loadedFileName, so the
                    // service goes on serving the cache it already had.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }

                return;
            }

            if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                // Only handle the file that is being loaded
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // Tell the UI that a problem occurred and the file did not load
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
