/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a saved
 * playlist file and rejects it when it is too old, EXPAND rebuilds the current playlist with
 * tracks from four string-array resources, and SAVE writes the current playlist to a file. Every
 * outcome is announced by a broadcast, and progress is kept in the status field and in
 * SharedPreferences, so the static getStatus and is* helpers can answer for other components. The
 * loaded or expanded playlist sits in a static field, and CANCEL is acted on in onStartCommand so
 * it can reach work that is already running.
 */
package com.peldano.preetharpal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio328478_PlaylistManager extends IntentService
{

    /**
     * The name given to super names the worker thread; UNKNOWN here lives only in memory, and
     * getStatus keeps returning the last persisted value until setStatus runs.
     */
    public Audio328478_PlaylistManager()
    {
        super("Audio328478_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist, or null when the file is stale, missing or unreadable, each of
     * which records its status, or when the loader reports cancellation or failure, which records
     * none.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null)
        {
            PlaylistStatus failureStatus;
            try
            {
                long now = System.currentTimeMillis();
                loader.readFile(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with the default limit of 86400000 ms and a file stamped 25 hours
                    // before the load began, age is 90000000, which exceeds the limit, so the
                    // status is STALE and null is returned; a limit of 0 or less skips the check.
                    long age = now - loader.timestamp;
                    // A negative age means the saved timestamp lies in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                // Reached when the loader was cancelled or failed; the status stays as the caller
                // left it, which is LOADING for the LOAD action.
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to be reported as NOT_FOUND.
                failureStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; a stored text that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        SharedPreferences preferences = context.getSharedPreferences("com.example.musicapp.Audio328478.PlaylistManager", Context.MODE_PRIVATE);
        return preferences != null && preferences.contains("STATUS")
                ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name; a null playlist, a
     * null or empty name, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field makes this writing loader the one that onStartCommand and
            // onDestroy see afterwards.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.writeFile(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.example.musicapp.Audio328478.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first because broadcastError reads it, and commit writes before returning,
     * so the persisted status is current when the next broadcast goes out.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.example.musicapp.Audio328478.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers set the failure status before calling;
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.musicapp.Audio328478.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
        {
            intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true while an
     * expansion runs.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only while it is pending or running and the status is not
        // SAVING, so a write in progress keeps its state.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.example.musicapp.Audio328478.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
            // The age limit defaults to 86400000 ms, one day, when the extra is absent.
            long maxAgeMillis = intent.getLongExtra("com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName))
            {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Any of three signals turns the result into CANCELLED_LOADING: the flag set by
                // CANCEL, a cancelled loader, or a cancelled builder, including one left by an
                // earlier EXPAND in this instance.
                if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.example.musicapp.Audio328478.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast, so receivers that call
                        // getPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(loadedIntent);
                        return;
                    }
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.example.musicapp.Audio328478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
                    // LOADING when the loader failed without throwing.
                    notLoadedIntent.putExtra("com.example.musicapp.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
        }
        if("com.example.musicapp.Audio328478.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the shared playlist; with none set it ends in ERROR_EXPANDING,
            // and the broadcast carries neither file name nor id.
            Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist != null)
            {
                String playlistId = sourcePlaylist.id;
                boolean saveAfterExpanding = false;
                // Each array id defaults to 0, which names no resource, so getStringArray would
                // throw Resources.NotFoundException on the worker thread.
                int filesResId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME");
                // A null name passes this test, because it is not equal to the empty string;
                // savePlaylist then rejects it and reports ERROR_SAVING after a successful
                // expansion.
                if(!"".equals(fileName)
                        && intent.getBooleanExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist;
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else
                {
                    Resources resources = getResources();
                    if(resources != null)
                    {
                        // The builder keeps the source id and creation time and copies title,
                        // subtitle, description and artwork, so only the tracks come from the
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.createdAt);
                        if(expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = sourcePlaylist.title;
                            expander.subtitle = sourcePlaylist.subtitle;
                            expander.description = sourcePlaylist.description;
                            expander.artwork = sourcePlaylist.artwork;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                }
                // If onStartCommand or onDestroy cancelled the builder during the build, that
                // cancellation wins over any playlist it produced.
                if(expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if(expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.example.musicapp.Audio328478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    sendBroadcast(expandedIntent);
                    // When a save was requested, EXPANDED is followed by SAVING and then SAVED or
                    // ERROR_SAVING.
                    if(saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if("com.example.musicapp.Audio328478.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again on valid input; a null shared playlist or a missing
            // name goes straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.example.musicapp.PlaylistManager.extra.FILENAME"));
            return;
        }
        if("com.example.musicapp.Audio328478.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while a LOAD, EXPAND or SAVE is still running on the worker thread.
        if(intent != null
                && "com.example.musicapp.Audio328478.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // stopSelf asks the whole service to stop, not only this start id, and super still
            // queues the CANCEL intent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with the getPlaylist
     * and setPlaylist helpers.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread by onHandleIntent; cancelled is set by CANCEL and never cleared in this
     * class.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
}
