/*
 * TrackInfo.read posts its result here through a main-looper Handler.
 */
package com.peldano.preetharpal;

// Receives, on the main thread, the track info read from a file track, or null when it has none.
interface PlaylistCallback {
	
	void onTrackInfo(TrackInfo trackInfo);
}
