/*
 * ShoutcastMetadataFetcher fills this from the status line's sixth field and the text after it.
 */
package com.peldano.preetharpal;

// What a Shoutcast server's status page tells of its stream.
class ShoutcastMetadata {
	
	final int bitrate;
	final String songTitle;
	
	ShoutcastMetadata(final int bitrate, final String songTitle) {
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}
}
