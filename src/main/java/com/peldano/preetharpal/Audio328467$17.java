package com.peldano.preetharpal;

// Receives the track info and shows it in the track info dialog.
final class Audio328467$17 implements PlaylistCallback {
    final Audio328467 audio;
    final AudioItem item;

    Audio328467$17(Audio328467 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	// Dismiss the progress dialog.
	audio.removeDialog(3);
	// The old values are cleared first, so nothing from a previous track survives.
	audio.resetTrackInfo();
	audio.trackInfoTitle = item.title;
	if (trackInfo != null) {
	    audio.trackInfoArtist = trackInfo.artist;
	    audio.trackInfoAlbum = trackInfo.album;
	    audio.trackInfoYear = trackInfo.year;
	} else {
	    // Without track info, artist, album and year become empty strings rather than null.
	    audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
	}
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.updateTrackInfoViews();
	audio.showingTrackInfo = true;
	// All fields are filled before the dialog is prepared and shown, so it shows this item's
	// values.
	audio.prepareTrackInfoDialog();
	// Show the track info dialog.
	audio.showDialog(2);
    }
}
