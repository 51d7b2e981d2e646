package com.peldano.preetharpal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * acts at once through onStartCommand on the main thread. Results go out as broadcasts and as a
 * status string in shared preferences.
 */
public class Audio328467_PlaylistManager extends IntentService {

    /**
     * readStatus and setStatus must share this file name to see the same status.
     */
    private static final String PREFERENCES_NAME = "com.example.preetharpal.Audio328467.PlaylistManager";

    private static final String ACTION_BASE = "com.example.preetharpal.Audio328467.PlaylistManager.action.";

    // Load the playlist from a file.
    private static final String ACTION_LOAD = Audio328467_PlaylistManager.ACTION_BASE + "LOAD";

    // Expand the playlist.
    private static final String ACTION_EXPAND = Audio328467_PlaylistManager.ACTION_BASE + "EXPAND";

    // Save the playlist to a file.
    private static final String ACTION_SAVE = Audio328467_PlaylistManager.ACTION_BASE + "SAVE";

    // Cancel any loading or saving tasks in progress.
    private static final String ACTION_CANCEL = Audio328467_PlaylistManager.ACTION_BASE + "CANCEL";

    // The name of the file to read or save.
    private static final String EXTRA_FILENAME = "com.example.preetharpal.PlaylistManager.extra.FILENAME";

    // Maximum age of the file in milliseconds. If the file is older than this, do not load.
    // The default is one day.
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.preetharpal.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // The resource IDs for the arrays defining the track attributes.
    private static final String EXTRA_FILES_RES_ID = "com.example.preetharpal.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.preetharpal.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
	    "com.example.preetharpal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.preetharpal.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Indicates whether to save the playlist after expanding it.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
	    "com.example.preetharpal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The status of the manager, sent with error broadcasts.
    private static final String EXTRA_STATUS = "com.example.preetharpal.PlaylistManager.extra.STATUS";

    // The ID of the playlist.
    private static final String EXTRA_PLAYLIST_ID = "com.example.preetharpal.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_BASE = "com.example.preetharpal.Audio328467.PlaylistManager.broadcast.";

    // Broadcast when the playlist has been loaded. The extra contains the file
    // name. The playlist can be read with the static method
    // Audio328467_PlaylistManager.getCurrentPlaylist().
    private static final String BROADCAST_PLAYLIST_LOADED = Audio328467_PlaylistManager.BROADCAST_BASE
	    + "PLAYLIST_LOADED";

    // Broadcast when the playlist could not be loaded. The extras
    // contain the status and the filename.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio328467_PlaylistManager.BROADCAST_BASE
	    + "PLAYLIST_NOT_LOADED";

    // Broadcast when the playlist has been expanded. The extra is the
    // playlist ID. The playlist can be read with the static method
    // Audio328467_PlaylistManager.getCurrentPlaylist().
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audio328467_PlaylistManager.BROADCAST_BASE
	    + "PLAYLIST_EXPANDED";

    // Broadcast when playlist has been saved. Send the filename with the
    // "extra".
    private static final String BROADCAST_PLAYLIST_SAVED = Audio328467_PlaylistManager.BROADCAST_BASE
	    + "PLAYLIST_SAVED";

    // Broadcast the error status when loading/saving/expanding fails. The
    // "extras" include the status and either the file name or the playlist ID.
    private static final String BROADCAST_ERROR = Audio328467_PlaylistManager.BROADCAST_BASE
	    + "ERROR";

    // The status is kept in the shared preferences so that it can be read from
    // the UI thread as well as from the IntentService Audio328467_PlaylistManager's thread.
    private static final String PREF_STATUS = "STATUS";

    // The playlist itself is kept in a static field so it can be obtained after it
    // is broadcast in the "Playlist Loaded" event.
    private static Playlist currentPlaylist;

    /**
     * These are volatile because the worker thread sets them while the main thread reads or
     * cancels them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * This is null until a load or expand succeeds or setCurrentPlaylist is called. Being static,
     * it outlives the service instance.
     */
    static Playlist getCurrentPlaylist() {
	return Audio328467_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns a playlist only for a read that was neither cancelled nor failed and is young
     * enough, and null otherwise. A cancelled or failed read without an exception leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
	playlistFile = new Playlist.PlaylistLoader();
	if (playlistFile != null) {
	    try {
		// Taken before the read, so reading time is not counted in the age.
		long now = System.currentTimeMillis();
		playlistFile.readFile(this, filename);
		if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
		    long age = now - playlistFile.timestamp;
		    // A maxAge of zero or less skips the age check. A file written one hour ago has age
		    // 3600000 and passes the default of 86400000. A future timestamp gives a negative age
		    // and is stale.
		    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
			Playlist playlist = playlistFile.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			return playlist;
		    }
		    setStatus(PlaylistStatus.STALE);
		}
	    } catch (FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return null;
    }

    /**
     * Gives UNKNOWN if nothing was stored. The stored string must name a PlaylistStatus constant,
     * or Enum.valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences preferences = context.getSharedPreferences(
		Audio328467_PlaylistManager.PREFERENCES_NAME,
		Context.MODE_PRIVATE);
	if ((preferences != null)
		&& preferences.contains(Audio328467_PlaylistManager.PREF_STATUS)) {
	    status = PlaylistStatus.valueOf(preferences.getString(
		    Audio328467_PlaylistManager.PREF_STATUS,
		    PlaylistStatus.UNKNOWN.name()));
	}
	return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
	Audio328467_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends in ERROR_SAVING with an error broadcast. An
     * IOException from writing does the same.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
	if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
	    // While the status is SAVING, onDestroy does not mark this loader cancelled.
	    setStatus(PlaylistStatus.SAVING);
	    playlistFile = new Playlist.PlaylistLoader(playlist);
	    if (playlistFile != null) {
		try {
		    playlistFile.writeFile(this, fileName);
		    setStatus(PlaylistStatus.SAVED);
		    // Notify interested activities that the playlist has been saved.
		    Intent intent = new Intent();
		    intent.setAction(Audio328467_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra(Audio328467_PlaylistManager.EXTRA_FILENAME,
			    fileName);
		    sendBroadcast(intent);
		    return;
		} catch (IOException ex) {
		    ex.printStackTrace();
		}
	    } else {
		return;
	    }
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(fileName, null);
    }

    /**
     * The field serves onDestroy and broadcastError, and the preference serves readStatus.
     * commit() is synchronous, so the value is stored before this returns.
     */
    private void setStatus(final PlaylistStatus status) {
	this.status = status;
	SharedPreferences settings = getSharedPreferences(
		Audio328467_PlaylistManager.PREFERENCES_NAME,
		Context.MODE_PRIVATE);
	if (settings != null) {
	    SharedPreferences.Editor editor = settings.edit();
	    if (editor != null) {
		editor.putString(Audio328467_PlaylistManager.PREF_STATUS,
			status.name());
		editor.commit();
	    }
	}
    }

    /**
     * Carries the status set last, so callers set it first. Null names and IDs are omitted from
     * the extras.
     */
    private void broadcastError(final String fileName, final String playlistId) {
	Intent intent = new Intent();
	intent.setAction(Audio328467_PlaylistManager.BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(Audio328467_PlaylistManager.EXTRA_STATUS, status.name());
	if (fileName != null) {
	    intent.putExtra(Audio328467_PlaylistManager.EXTRA_FILENAME, fileName);
	}
	if (playlistId != null) {
	    intent.putExtra(Audio328467_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
	}
	sendBroadcast(intent);
    }

    // Check whether the IntentService is expanding the playlist.
    static boolean isExpanding(final ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.EXPANDING);
    }

    // Check whether the IntentService is loading or expanding the playlist.
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // Check whether the IntentService is saving or expanding the playlist.
    static boolean isSavingOrExpanding(final ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return (status == PlaylistStatus.SAVING)
		|| (status == PlaylistStatus.EXPANDING);
    }

    public Audio328467_PlaylistManager() {
	super("Audio328467_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();
    }

    @Override
    public void onDestroy() {
	// A running save is left to finish. Only a pending or running read is cancelled.
	if (status != PlaylistStatus.SAVING) {
	    if ((playlistFile != null)
		    && (playlistFile.isPending() || playlistFile.isRunning())) {
		playlistFile.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
	    }
	}
	if ((playlistExpander != null)
		&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
	    playlistExpander.cancel();
	}
	super.onDestroy();
    }

    /**
     * Null or unknown actions do nothing. A CANCEL intent reaches here after earlier work and is
     * ignored.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if (Audio328467_PlaylistManager.ACTION_LOAD.equals(action)) {
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra(Audio328467_PlaylistManager.EXTRA_FILENAME);
		// 86400000 ms is 24 × 60 × 60 × 1000, one day.
		long maxAge = intent.getLongExtra(Audio328467_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
			86400000);
		if ((filename == null) || ("".equals(filename))) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		    // A missing or empty name ends here with ERROR_LOADING.
		    return;
		}
		Playlist playlist = loadPlaylist(filename, maxAge);
		// Cancellation wins over the result, even when a playlist was read. A cancelled expander
		// from an earlier expand also counts.
		if (cancelled
			|| ((playlistFile != null) && playlistFile.isCancelled())
			|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);
		    return;
		}
		if (playlist != null) {
		    if (null != playlist) {
			// Broadcast to inform the user interface that loading is complete.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio328467_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The field is set before the broadcast, so receivers can read the playlist at once.
			Audio328467_PlaylistManager.currentPlaylist = playlist;
			broadcastIntent.putExtra(Audio328467_PlaylistManager.EXTRA_FILENAME,
				filename);
			sendBroadcast(broadcastIntent);
		    }
		    return;
		}
		// Broadcast to inform the user interface that loading failed.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio328467_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the read
		// failed without throwing.
		broadcastIntent.putExtra(Audio328467_PlaylistManager.EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(Audio328467_PlaylistManager.EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	    } else if (Audio328467_PlaylistManager.ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist oldPlaylist = Audio328467_PlaylistManager.currentPlaylist;
		if (oldPlaylist != null) {
		    String id = oldPlaylist.id;
		    // A missing ID defaults to 0, which names no resource, so all four arrays must be
		    // supplied.
		    int fileListResId = intent.getIntExtra(Audio328467_PlaylistManager.EXTRA_FILES_RES_ID,
			    0);
		    int titleListResId = intent.getIntExtra(Audio328467_PlaylistManager.EXTRA_TITLES_RES_ID,
			    0);
		    int descriptionListResId = intent.getIntExtra(Audio328467_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
			    0);
		    int trackTypeListResId = intent.getIntExtra(Audio328467_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
			    0);
		    String savePlaylistName = intent.getStringExtra(Audio328467_PlaylistManager.EXTRA_FILENAME);
		    // The save flag counts only with a non-empty name. A null name passes this test, but
		    // savePlaylist then reports ERROR_SAVING.
		    boolean writeFile = (!"".equals(savePlaylistName)) ? intent.getBooleanExtra(
			    Audio328467_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)
			    : false;
		    Playlist playlist = null;
		    // A cancel received before the build skips it, and the old playlist stays current.
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, oldPlaylist.id);
			return;
		    } else if (oldPlaylist != null) {
			Resources resources = getResources();
			if (resources != null) {
			    // The builder is kept in a field so a cancel can reach it. The new playlist keeps
			    // the old ID and name.
			    playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
				    oldPlaylist.name);
			    if (playlistExpander != null) {
				String[] files = resources.getStringArray(fileListResId);
				String[] titles = resources.getStringArray(titleListResId);
				String[] descriptions = resources.getStringArray(descriptionListResId);
				String[] types = resources.getStringArray(trackTypeListResId);
				// Carry the properties of the old playlist over to the expanded one.
				playlistExpander.author = oldPlaylist.author;
				playlistExpander.copyright = oldPlaylist.copyright;
				playlistExpander.description = oldPlaylist.description;
				playlistExpander.artwork = oldPlaylist.artwork;
				playlist = playlistExpander.addTracks(
					files,
					titles,
					descriptions,
					types).build();
			    }
			}
		    }
		    // A cancel during the build discards its result, and the old playlist stays current.
		    if ((playlistExpander != null)
			    && playlistExpander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, id);
			return;
		    }
		    if (playlist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			if (playlist != null) {
			    // Broadcast to inform the user interface that expanding is complete.
			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction(Audio328467_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    Audio328467_PlaylistManager.currentPlaylist = playlist;
			    broadcastIntent.putExtra(Audio328467_PlaylistManager.EXTRA_PLAYLIST_ID,
				    playlist.id);
			    sendBroadcast(broadcastIntent);
			}
			// The save follows the EXPANDED broadcast, so a save failure comes as a separate ERROR
			// broadcast with ERROR_SAVING.
			if (writeFile) {
			    savePlaylist(playlist, savePlaylistName);
			}
			return;
		    }
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, id);
		    return;
		}
		// No current playlist, so the error has neither a file name nor an ID.
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
		return;
	    } else if (Audio328467_PlaylistManager.ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		String fileName = intent.getStringExtra(Audio328467_PlaylistManager.EXTRA_FILENAME);
		savePlaylist(currentPlaylist, fileName);
		return;
	    } else if (Audio328467_PlaylistManager.ACTION_CANCEL.equals(action)) {
		// Cancelling is handled in onStartCommand().
	    }
	}
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running. The intent still goes to super afterwards.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
	    final int startId) {
	if ((intent != null)
		&& Audio328467_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
	    cancelled = true;
	    if (playlistFile != null) {
		playlistFile.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
	    }
	    if (playlistExpander != null) {
		playlistExpander.cancel();
	    }
	    // stopSelf() without a start ID stops the service regardless of other start requests,
	    // leading to onDestroy.
	    stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
    }
}
