/*
 * read opens the file on a new thread and copies its last 128 bytes. It builds a TrackInfo only
 * when those bytes start with TAG, and the private constructor then slices fixed fields out of the
 * block.
 */
package com.peldano.preetharpal;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album and year of a file track, read from its ID3v1 tag: the last 128 bytes,
 * "TAG", then title 30, artist 30, album 30 and year 4 bytes.
 */
class TrackInfo {
	
	final String artist;
	final String album;
	final String year;
	
	/**
	 * Offsets count from the start of the tag: title is 3 to 32 and is skipped, artist is 33 to
	 * 62, album 63 to 92 and year 93 to 96.
	 */
	private TrackInfo(final byte[] tag) {
		artist = field(tag, 33, 30);
		album = field(tag, 63, 30);
		year = field(tag, 93, 4);
	}
	
	// Trailing NULs and spaces are padding.
	private static String field(final byte[] tag, final int offset, final int length) {
		int end = offset + length;
		// Example: "Artist" followed by 24 NULs trims to length 6. A field that is all padding
		// gives an empty string.
		while ((end > offset) && ((tag[end - 1] == 0) || (tag[end - 1] == ' '))) {
			end--;
		}
		// ISO-8859-1 maps each byte to one char, so any byte decodes without error.
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Reads the tag off the main thread, then hands the track info, or null for a file without a
	 * tag, to the callback on the main thread. A file that cannot be read runs onError instead.
	 */
	static void read(final File file, final PlaylistCallback callback, final Runnable onError) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] tag = new byte[128];
					RandomAccessFile in = new RandomAccessFile(file, "r");
					try {
						// A file shorter than 128 bytes leaves the tag all zeros, so it counts as
						// untagged and gives null.
						if (in.length() >= 128) {
							in.seek(in.length() - 128);
							in.readFully(tag);
						}
					} finally {
						in.close();
					}
					final TrackInfo trackInfo = ((tag[0] == 'T') && (tag[1] == 'A') && (tag[2] == 'G')) ? new TrackInfo(tag) : null;
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onTrackInfo(trackInfo);
						}
					});
				} catch (IOException e) {
					handler.post(onError);
				}
			}
		}).start();
	}
}
