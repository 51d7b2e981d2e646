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
 * Runs each LOAD, EXPAND and SAVE intent one at a time on the IntentService worker thread. CANCEL
 * takes effect at once from onStartCommand on the main thread. Progress is reported both by
 * broadcasts and by a status string in shared preferences.
 */
public class Audio328450_PlaylistManager extends IntentService {
	
	/**
	 * readStatus and setStatus must both use this file name to see the same status.
	 */
	private static final String PREFERENCES_NAME = "com.example.preetharpal.Audio328450.PlaylistManager";
	
	private static final String ACTION_BASE = "com.example.preetharpal.Audio328450.PlaylistManager.action.";
	
	// Load the playlist from a file.
	private static final String ACTION_LOAD =
		Audio328450_PlaylistManager.ACTION_BASE + "LOAD";
	
	// Expand the playlist.
	private static final String ACTION_EXPAND =
		Audio328450_PlaylistManager.ACTION_BASE + "EXPAND";
	
	// Save the playlist to a file.
	private static final String ACTION_SAVE =
		Audio328450_PlaylistManager.ACTION_BASE + "SAVE";
	
	// Cancel any loading or saving tasks in progress.
	private static final String ACTION_CANCEL =
		Audio328450_PlaylistManager.ACTION_BASE + "CANCEL";
	
	// The name of the file to read or save.
	private static final String EXTRA_FILENAME =
		"com.example.preetharpal.PlaylistManager.extra.FILENAME";
	
	// Maximum age of the file in milliseconds. If the file is older than this, do not load.
	// The default is one day.
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.example.preetharpal.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// The resource IDs for the arrays defining the track attributes.
	private static final String EXTRA_FILES_RES_ID =
		"com.example.preetharpal.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.example.preetharpal.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.preetharpal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.preetharpal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Indicates whether to save the playlist after expanding it.
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.preetharpal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// The status of the manager, sent with error broadcasts.
	private static final String EXTRA_STATUS =
		"com.example.preetharpal.PlaylistManager.extra.STATUS";
	
	// The ID of the playlist.
	private static final String EXTRA_PLAYLIST_ID =
		"com.example.preetharpal.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_BASE =
		"com.example.preetharpal.Audio328450.PlaylistManager.broadcast.";

	// Broadcast when the playlist has been loaded. The extra contains the file
	// name. The playlist can be read with the static method
	// Audio328450_PlaylistManager.getCurrentPlaylist().
	private static final String BROADCAST_PLAYLIST_LOADED =
		Audio328450_PlaylistManager.BROADCAST_BASE + "PLAYLIST_LOADED";
	
	// Broadcast when the playlist could not be loaded. The extras
	// contain the status and the filename.
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		Audio328450_PlaylistManager.BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	
	// Broadcast when the playlist has been expanded. The extra is the
	// playlist ID. The playlist can be read with the static method
	// Audio328450_PlaylistManager.getCurrentPlaylist().
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		Audio328450_PlaylistManager.BROADCAST_BASE + "PLAYLIST_EXPANDED";
	
	// Broadcast when playlist has been saved. Send the filename with the
	// "extra".
	private static final String BROADCAST_PLAYLIST_SAVED =
		Audio328450_PlaylistManager.BROADCAST_BASE + "PLAYLIST_SAVED";
	
	// Broadcast the error status when loading/saving/expanding fails. The
	// "extras" include the status and either the file name or the playlist ID.
	private static final String BROADCAST_ERROR =
		Audio328450_PlaylistManager.BROADCAST_BASE + "ERROR";
	
	// The status is kept in the shared preferences so that it can be read from
	// the UI thread as well as from the IntentService Audio328450_PlaylistManager's thread.
	private static final String PREF_STATUS = "STATUS";
	
	// The playlist itself is kept in a static field so it can be obtained after it
	// is broadcast in the "Playlist Loaded" event.
	private static Playlist currentPlaylist;
	
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * This is null until a load or expand succeeds or setCurrentPlaylist is called. The field is
	 * static, so it outlives this service instance.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio328450_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Returns the playlist only if the read was neither cancelled nor failed and the file is fresh
	 * enough, and returns null otherwise. A cancelled or failed read that throws nothing leaves
	 * the status as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so the read itself adds nothing to the age.
				long now = System.currentTimeMillis();
				playlistFile.readFile(this, filename);
				if ((! playlistFile.isCancelled()) && (! playlistFile.hasFailed())) {
					long age = now - playlistFile.timestamp;
					// A maxAge of zero or less turns the age check off. With maxAge 86400000 and a
					// file stamped two hours ago, the age is 7200000 and the file loads. A
					// timestamp in the future gives a negative age and counts as stale.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						Playlist playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	 * Gives UNKNOWN when no status was ever stored. The stored string must be a PlaylistStatus
	 * name, since Enum.valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Audio328450_PlaylistManager.PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		if ((preferences != null) &&
			preferences.contains(Audio328450_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(
				Audio328450_PlaylistManager.PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio328450_PlaylistManager.currentPlaylist =
			playlist;
	}
	
	/**
	 * A null playlist or a null or empty name ends in ERROR_SAVING, with an error broadcast that
	 * carries the name if there is one. An IOException from writing ends the same way.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if ((playlist != null) && (fileName != null) && (! "".equals(fileName))) {
			// While the status is SAVING, onDestroy leaves this loader alone.
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			} else {
				try {
					playlistFile.writeFile(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					
					// Notify interested activities that the playlist has been saved.
					Intent intent = new Intent();
					intent.setAction(Audio328450_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio328450_PlaylistManager.EXTRA_FILENAME, fileName);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field feeds onDestroy and broadcastError, and the preference feeds readStatus. commit()
	 * writes synchronously, so the value is stored before this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
			Audio328450_PlaylistManager.PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(Audio328450_PlaylistManager.PREF_STATUS,
					status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status set last, so callers call setStatus first. Null names and IDs are left out
	 * of the extras.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio328450_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio328450_PlaylistManager.EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(Audio328450_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Audio328450_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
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
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
	// Check whether the IntentService is saving or expanding the playlist.
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
	}
	
	public Audio328450_PlaylistManager() {
		super("Audio328450_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running read is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
		}
		
		if ((playlistExpander != null) &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Null or unknown actions are ignored. A CANCEL intent also arrives here after the work queued
	 * before it, and does nothing.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio328450_PlaylistManager.ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio328450_PlaylistManager.EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				long maxAge = intent.getLongExtra(Audio328450_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read. A cancelled expander left
					// over from an earlier expand counts as well.
					if (cancelled ||
						((playlistFile != null) && playlistFile.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (null != playlist) {
							// Broadcast to inform the user interface that loading is complete.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio328450_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The field is set before sending, so receivers can read the new
							// playlist through getCurrentPlaylist.
							Audio328450_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast to inform the user interface that loading failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio328450_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING if the read failed without throwing.
						broadcastIntent.putExtra(Audio328450_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio328450_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				
			} else if (Audio328450_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the current playlist. If none exists, error.
				Playlist oldPlaylist = Audio328450_PlaylistManager.currentPlaylist;
				String id = "";
				if (oldPlaylist != null) {
					id = oldPlaylist.id;
					
					// Read the resource IDs of the track arrays and the name of the file to save to.
					int fileListResId = intent.getIntExtra(Audio328450_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titleListResId = intent.getIntExtra(Audio328450_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionListResId = intent.getIntExtra(Audio328450_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeListResId = intent.getIntExtra(Audio328450_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistName = intent.getStringExtra(Audio328450_PlaylistManager.EXTRA_FILENAME);
					// The save flag counts only with a non-empty name. A missing name passes this
					// test, but savePlaylist then ends in ERROR_SAVING.
					boolean writeFile = (! "".equals(savePlaylistName)) ?
						intent.getBooleanExtra(Audio328450_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) :
						false;
					Playlist playlist;
					// A cancel that arrived before expanding starts skips the build, and the old
					// playlist stays current.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						playlist = expandPlaylist(oldPlaylist, fileListResId, titleListResId, descriptionListResId, trackTypeListResId);
					}
					
					// A cancel during the build wins over its result, and currentPlaylist keeps
					// the old playlist.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							// Broadcast to inform the user interface that expanding is complete.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio328450_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio328450_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio328450_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving starts only after the EXPANDED broadcast, so a save failure
						// arrives as a separate ERROR broadcast and leaves the status at
						// ERROR_SAVING.
						if (writeFile) {
							savePlaylist(playlist, savePlaylistName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// There is no playlist to expand, so the error carries neither a file name nor
					// an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio328450_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String fileName = intent.getStringExtra(Audio328450_PlaylistManager.EXTRA_FILENAME);
				// Save the current playlist, whether or not it has been expanded.
				savePlaylist(currentPlaylist, fileName);
			} else if (Audio328450_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
	 * work already running on the worker thread. The cancel intent is still passed on to super.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start ID stops the service regardless of other start
				// requests, which leads to onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private Playlist expandPlaylist(Playlist oldPlaylist, int fileListResId, int titleListResId, int descriptionListResId, int trackTypeListResId) {
		Playlist newPlaylist = null;
		if (oldPlaylist != null) {
			Resources resources = getResources();
			if (resources != null) {
				playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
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
					newPlaylist = playlistExpander.addTracks(files,
						titles,
						descriptions,
						types).build();
				}
			}
		}
		return newPlaylist;
	}
	
}
