/*
 * Shows the titles of the playlist that Audio328467_PlaylistManager holds in a static slot, and a
 * details dialog for the tapped track. onCreate registers the receiver, then either shows a
 * playlist already held or starts the manager's LOAD. A PLAYLIST_NOT_LOADED reply makes the
 * receiver seed an empty playlist and start EXPAND from the resource arrays; the other two replies
 * show the list. A tap opens progress dialog 3 and passes the track to one of three callback
 * objects chosen by its type; showTrackInfo swaps dialog 3 for dialog 2.
 */
package com.peldano.preetharpal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of the playlist that Audio328467_PlaylistManager loads, or builds from the
 * track arrays and saves when there is no fresh playlist file, and shows a track's info on a tap.
 */
public class Audio328467 extends ListActivity {

    // The manager's strings; its own constants are private.
    private static final String ACTION_BASE = "com.example.preetharpal.Audio328467.PlaylistManager.action.";
    private static final String BROADCAST_BASE = "com.example.preetharpal.Audio328467.PlaylistManager.broadcast.";
    /**
     * Unlike the two bases above, this one names no activity. The keys built from it must match
     * the manager's exactly, or its extras are not found.
     */
    private static final String EXTRA_BASE = "com.example.preetharpal.PlaylistManager.extra.";

    /**
     * Sent with both LOAD and EXPAND, so the file the manager reads is the one it later saves.
     */
    private static final String PLAYLIST_FILE = "audio328467_playlist.json";

    // The page of the last Shoutcast status request that failed with -1 or -3.
    String lastBadHtml;

    // The values the track info dialog shows.
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    boolean showingTrackInfo;

    private View trackInfoView;
    /**
     * Kept from showPlaylist so that a row position in onListItemClick indexes the AudioItem whose
     * title sits at that row.
     */
    private List<AudioItem> tracks;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(final Context context, final Intent intent) {
	    // The filter admits only three actions, so the else branch covers both PLAYLIST_LOADED and
	    // PLAYLIST_EXPANDED.
	    if ((BROADCAST_BASE + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
		// No fresh playlist file: build the playlist from the track arrays and save it.
		Audio328467_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
			"audio328467", getTitle().toString()).build());
		// EXPAND carries resource ids rather than strings. SAVE_AFTER_EXPANDING true, together
		// with PLAYLIST_FILE, names where the result is written.
		Intent expand = new Intent(Audio328467.this, Audio328467_PlaylistManager.class);
		expand.setAction(ACTION_BASE + "EXPAND");
		expand.putExtra(EXTRA_BASE + "FILES_RES_ID", R.array.track_files);
		expand.putExtra(EXTRA_BASE + "TITLES_RES_ID", R.array.track_titles);
		expand.putExtra(EXTRA_BASE + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		expand.putExtra(EXTRA_BASE + "TRACK_TYPES_RES_ID", R.array.track_types);
		expand.putExtra(EXTRA_BASE + "FILENAME", PLAYLIST_FILE);
		expand.putExtra(EXTRA_BASE + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	    } else {
		showPlaylist();
	    }
	}
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Registered before LOAD is started below, so a reply cannot arrive with no receiver to take
	// it.
	IntentFilter filter = new IntentFilter(BROADCAST_BASE + "PLAYLIST_LOADED");
	filter.addAction(BROADCAST_BASE + "PLAYLIST_EXPANDED");
	filter.addAction(BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
	// The manager's broadcasts carry CATEGORY_DEFAULT, so the filter must name it.
	filter.addCategory(Intent.CATEGORY_DEFAULT);
	// As in AudioCacheService.registerAppReceiver, the receiver is not exported from API 33.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
	} else {
	    registerReceiver(playlistReceiver, filter);
	}
	// A playlist already in the static slot, such as one left by an earlier instance in the same
	// process, is shown without a file read.
	if (Audio328467_PlaylistManager.getCurrentPlaylist() != null) {
	    showPlaylist();
	} else {
	    Intent load = new Intent(this, Audio328467_PlaylistManager.class);
	    load.setAction(ACTION_BASE + "LOAD");
	    load.putExtra(EXTRA_BASE + "FILENAME", PLAYLIST_FILE);
	    startService(load);
	}
    }

    @Override
    protected void onDestroy() {
	// Pairs with the registration in onCreate. Without it the receiver leaks, and showPlaylist
	// could run on a destroyed activity.
	unregisterReceiver(playlistReceiver);
	super.onDestroy();
    }

    private void showPlaylist() {
	// Assumes the manager holds a playlist: onCreate checks this, and the receiver calls here only
	// after LOADED or EXPANDED.
	tracks = Audio328467_PlaylistManager.getCurrentPlaylist().tracks;
	List<String> titles = new ArrayList<String>();
	for (AudioItem item : tracks) {
	    titles.add(item.title);
	}
	setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
	AudioItem item = tracks.get(position);
	// Shown before any fetch starts, so every path that follows must dismiss it, as showTrackInfo
	// does with removeDialog(3).
	showDialog(3);
	// A file name without a folder is in the app's files directory.
	File file = new File(item.file);
	// Example: "intro.mp3" has no parent and becomes filesDir/intro.mp3, while "music/intro.mp3"
	// keeps its relative path.
	if (file.getParent() == null) {
	    file = new File(getFilesDir(), file.getName());
	}
	// A stream goes to the fetcher whatever the file check found. A file track is read only if it
	// exists. Anything else, including a missing file, runs Audio328467$18 at once on this thread.
	if ("stream".equals(item.type)) {
	    new ShoutcastMetadataFetcher(new Audio328467$16(this, item)).fetch(item.file);
	} else if ("file".equals(item.type) && file.exists()) {
	    TrackInfo.read(file, new Audio328467$17(this, item), new Audio328467$19(this));
	} else {
	    new Audio328467$18(this, item).run();
	}
    }

    // Null metadata means the stream's server could not tell anything.
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata md) {
	if (md == null) {
	    new Audio328467$19(this).run();
	    return;
	}
	// removeDialog dismisses dialog 3 and forgets it, so the next tap builds a fresh progress
	// dialog through onCreateDialog.
	removeDialog(3);
	// Clears artist, album and year, which a stream never sets, so values from an earlier file
	// track do not linger.
	resetTrackInfo();
	trackInfoTitle = item.title;
	// Example: songTitle "Live set" with bitrate 128 gives "Live set (128 kbps)".
	trackInfoShoutcast = md.songTitle + " (" + md.bitrate + " kbps)";
	trackInfoDescription = item.description;
	updateTrackInfoViews();
	showingTrackInfo = true;
	prepareTrackInfoDialog();
	showDialog(2);
    }

    void resetTrackInfo() {
	trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
	trackInfoShoutcast = trackInfoDescription = "";
	showingTrackInfo = false;
    }

    // Does nothing until prepareTrackInfoDialog has made the dialog's view.
    void updateTrackInfoViews() {
	if (trackInfoView != null) {
	    ((TextView) trackInfoView.findViewById(R.id.track_info_title)).setText(trackInfoTitle);
	    ((TextView) trackInfoView.findViewById(R.id.track_info_artist)).setText(trackInfoArtist);
	    ((TextView) trackInfoView.findViewById(R.id.track_info_album)).setText(trackInfoAlbum);
	    ((TextView) trackInfoView.findViewById(R.id.track_info_year)).setText(trackInfoYear);
	    ((TextView) trackInfoView.findViewById(R.id.track_info_shoutcast)).setText(trackInfoShoutcast);
	    ((TextView) trackInfoView.findViewById(R.id.track_info_description)).setText(trackInfoDescription);
	}
    }

    void prepareTrackInfoDialog() {
	// One view for the life of the activity: onCreateDialog(2) runs only on the first
	// showDialog(2), so the AlertDialog keeps this view and refreshing its texts is what changes
	// later dialogs.
	if (trackInfoView == null) {
	    trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
	}
	updateTrackInfoViews();
    }

    // Dialog 2 shows the track info, dialog 3 the progress while it is fetched.
    @Override
    protected Dialog onCreateDialog(final int id) {
	if (id == 2) {
	    prepareTrackInfoDialog();
	    return new AlertDialog.Builder(this).setView(trackInfoView)
		    .setPositiveButton(android.R.string.ok, null).create();
	}
	if (id == 3) {
	    ProgressDialog progress = new ProgressDialog(this);
	    progress.setMessage(getText(R.string.getting_track_info));
	    return progress;
	}
	return super.onCreateDialog(id);
    }
}
