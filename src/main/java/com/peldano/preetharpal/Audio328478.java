/*
 * Drives Audio328478_PlaylistManager through intents and lists the titles of its static playlist.
 * onCreate registers playlistReceiver, then shows a held playlist or starts LOAD.
 * PLAYLIST_NOT_LOADED makes the receiver seed a playlist stamped with the current time and start
 * EXPAND with saving; the other two broadcasts show the list. Tapping a row opens progress dialog
 * 3 and passes the track to a stream, file or fallback callback; showTrackInfo turns stream
 * metadata into dialog 2. Every action and extra string here must match the manager's character
 * for character.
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
 * Lists the tracks of the playlist that Audio328478_PlaylistManager loads, or builds from the
 * track arrays and saves when there is no fresh playlist file, and shows a track's info on a tap.
 */
public class Audio328478 extends ListActivity
{

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Registered before LOAD is sent at the end of onCreate, so no reply can come before the
        // receiver is in place.
        IntentFilter filter = new IntentFilter("com.example.musicapp.Audio328478.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.example.musicapp.Audio328478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.example.musicapp.Audio328478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // The manager's broadcasts carry this category, so the filter must name it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // As in AudioCacheService.registerAppReceiver, the receiver is not exported from API 33.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(playlistReceiver, filter);
        // A held playlist skips the service entirely; the early return keeps LOAD from also being
        // sent.
        if(Audio328478_PlaylistManager.getPlaylist() != null)
        {
            showPlaylist();
            return;
        }
        Intent intent = new Intent(this, Audio328478_PlaylistManager.class);
        intent.setAction("com.example.musicapp.Audio328478.PlaylistManager.action.LOAD");
        // The receiver sends the same file name with EXPAND, so the file loaded is the one that
        // gets saved.
        intent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "audio328478_playlist.json");
        startService(intent);
    }

    @Override
    protected void onDestroy()
    {
        // Must pair with registerReceiver in onCreate. Otherwise the receiver leaks and could call
        // showPlaylist on a destroyed activity.
        unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist()
    {
        // Keeps the list so that the row position in onListItemClick indexes the same AudioItem
        // shown at that row.
        tracks = Audio328478_PlaylistManager.getPlaylist().tracks;
        List<String> titles = new ArrayList<String>();
        for(AudioItem audioItem : tracks)
            titles.add(audioItem.title);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        AudioItem audioItem = tracks.get(position);
        // The progress dialog comes up before the fetch, so each branch below must end by
        // dismissing it, as removeDialog(3) does in showTrackInfo.
        showDialog(3);
        // A file name without a folder is in the app's files directory.
        File file = new File(audioItem.file);
        // Example: "track01.ogg" has no parent and resolves to filesDir/track01.ogg; a name with a
        // folder is left as given.
        if(file.getParent() == null)
            file = new File(getFilesDir(), file.getName());
        // A stream is fetched whatever the file check found. A file track is read only when it
        // exists. A missing file or any other type runs Audio328478$18 immediately on the main
        // thread.
        if("stream".equals(audioItem.type))
            new ShoutcastMetadataFetcher(new Audio328478$16(this, audioItem)).fetch(audioItem.file);
        else if("file".equals(audioItem.type) && file.exists())
            TrackInfo.read(file, new Audio328478$17(this, audioItem), new Audio328478$19(this));
        else
            new Audio328478$18(this, audioItem).run();
    }

    /**
     * Null metadata means the stream's server could not tell anything.
     */
    void showTrackInfo(AudioItem audioItem, ShoutcastMetadata shoutcastMetadata)
    {
        if(shoutcastMetadata == null)
        {
            // Hands off to the same kind of object, Audio328478$19, that onListItemClick gives
            // TrackInfo.read as its last argument.
            new Audio328478$19(this).run();
            return;
        }
        // Dismisses and forgets dialog 3, so the next tap gets a new progress dialog from
        // onCreateDialog.
        removeDialog(3);
        // Stream metadata has no artist, album or year, so the reset keeps those from an earlier
        // file track out of the dialog.
        resetTrackInfo();
        trackInfoTitle = audioItem.title;
        // Example: songTitle "News" with bitrate 64 gives "News (64 kbps)".
        trackInfoShoutcast = shoutcastMetadata.songTitle + " (" + shoutcastMetadata.bitrate + " kbps)";
        trackInfoDescription = audioItem.description;
        updateTrackInfoViews();
        showingTrackInfo = true;
        // Makes sure the view exists before showDialog(2), which on first use builds the dialog
        // around it.
        prepareTrackInfoDialog();
        showDialog(2);
    }

    void resetTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        showingTrackInfo = false;
    }

    /**
     * Does nothing until prepareTrackInfoDialog has made the dialog's view.
     */
    void updateTrackInfoViews()
    {
        if(trackInfoView == null)
            return;
        ((TextView)trackInfoView.findViewById(R.id.track_info_title)).setText(trackInfoTitle);
        ((TextView)trackInfoView.findViewById(R.id.track_info_artist)).setText(trackInfoArtist);
        ((TextView)trackInfoView.findViewById(R.id.track_info_album)).setText(trackInfoAlbum);
        ((TextView)trackInfoView.findViewById(R.id.track_info_year)).setText(trackInfoYear);
        ((TextView)trackInfoView.findViewById(R.id.track_info_shoutcast)).setText(trackInfoShoutcast);
        ((TextView)trackInfoView.findViewById(R.id.track_info_description)).setText(trackInfoDescription);
    }

    void prepareTrackInfoDialog()
    {
        // Inflated once and kept. Dialog 2 is created only once and holds this view, so refreshing
        // the texts updates every later showing.
        if(trackInfoView == null)
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        updateTrackInfoViews();
    }

    /**
     * Dialog 2 shows the track info, dialog 3 the progress while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if(id == 2)
        {
            prepareTrackInfoDialog();
            // The OK button has no listener and only dismisses. The managed dialog and its view
            // are kept for the next showDialog(2).
            return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
        }
        if(id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getText(R.string.getting_track_info));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * With no fresh playlist file, the playlist is built from the track arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only three actions pass the filter, so anything but PLAYLIST_NOT_LOADED is LOADED or
            // EXPANDED.
            if(!"com.example.musicapp.Audio328478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction()))
            {
                showPlaylist();
                return;
            }
            // The builder here takes the current time in milliseconds, and its title is set
            // through a field rather than the constructor.
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder("audio328478", System.currentTimeMillis());
            playlistBuilder.title = getTitle().toString();
            Audio328478_PlaylistManager.setPlaylist(playlistBuilder.build());
            Intent expandIntent = new Intent(Audio328478.this, Audio328478_PlaylistManager.class);
            expandIntent.setAction("com.example.musicapp.Audio328478.PlaylistManager.action.EXPAND");
            expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
            expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
            expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
            expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
            expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.FILENAME", "audio328478_playlist.json");
            // FILENAME with SAVE_AFTER_EXPANDING true names where the manager writes the expanded
            // playlist.
            expandIntent.putExtra("com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
        }
    };

    /**
     * The page of the last Shoutcast status request that failed with -1 or -3.
     */
    String lastBadHtml;
    /**
     * The values the track info dialog shows.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    boolean showingTrackInfo;
    /**
     * Null until prepareTrackInfoDialog inflates it; updateTrackInfoViews checks for that.
     */
    private View trackInfoView;
    private List<AudioItem> tracks;
}
