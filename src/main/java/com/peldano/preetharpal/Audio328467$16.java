package com.peldano.preetharpal;

// Receives the Shoutcast metadata or the HTML fetched for a track.
final class Audio328467$16 implements ShoutcastMetadataFetcher.MediaCallback {
    
    final Audio328467 audio;
    private final AudioItem item;

    Audio328467$16(Audio328467 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onHtml(String html, int code) {
	// Only the HTML for the codes -1 and -3 is kept.
	switch (code) {
	case -1:
	case -3: {
	    audio.lastBadHtml = html;
	}
	default:
	    break;
	}
    }

    @Override
    public final void onMetadata(ShoutcastMetadata md) {
	// The metadata is shown against the item captured at construction.
	audio.showTrackInfo(item, md);
    }
}
