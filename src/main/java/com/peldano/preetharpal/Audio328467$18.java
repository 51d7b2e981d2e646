package com.peldano.preetharpal;

// Shows the track info dialog with only the title and description of the item.
final class Audio328467$18 implements Runnable {

    final Audio328467 audio;
    private final AudioItem item;

    Audio328467$18(Audio328467 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void run() {
	// Dismiss the progress dialog.
	audio.removeDialog(3);
	audio.resetTrackInfo();
	audio.prepareTrackInfoDialog();
	audio.trackInfoTitle = item.title;
	// No metadata was fetched, so only the title and description carry values.
	audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.updateTrackInfoViews();
	// The flag is set before the dialog is shown.
	audio.showingTrackInfo = true;
	// Show the track info dialog.
	audio.showDialog(2);
    }
}
