/*
 * Two helpers move data in and out of a Playlist, the loader and the builder, and both use the
 * PlaylistLoaderState enum. Each helper starts work only from PENDING and then moves to RUNNING.
 * It ends in FINISHED, or in FAILED or CANCELLED. Each work loop checks a volatile state before
 * every step, so another thread can stop it partway. A loaded file's savedAt becomes the loader's
 * timestamp, while the playlist keeps its own createdAt.
 */
package com.peldano.preetharpal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file among the app's
 * private files, and PlaylistBuilder makes a new one from the track arrays of an EXPAND.
 */
class Playlist {
	
	String id;
	String name;
	// Milliseconds since the epoch.
	long createdAt;
	String author;
	String copyright;
	String description;
	String artwork;
	String title;
	String subtitle;
	final List<AudioItem> tracks = new ArrayList<AudioItem>();
	
	/**
	 * Reads or writes one playlist file. The managers set state to CANCELLED from the main thread
	 * while the worker thread reads, so a read checks it as it goes.
	 */
	static class PlaylistLoader {
		
		enum PlaylistLoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}
		
		/**
		 * Another thread writes this to cancel, and the read loop checks it before each buffer, so
		 * volatile makes each thread see the latest value.
		 */
		volatile PlaylistLoaderState state = PlaylistLoaderState.PENDING;
		
		// The time the file was written, in milliseconds since the epoch.
		long timestamp;
		
		/**
		 * Null until a read finishes, unless it was given to the constructor. writeFile needs it
		 * non-null.
		 */
		private Playlist playlist;
		
		PlaylistLoader() {
		}
		
		/**
		 * Used when writing a playlist. A finished read on this loader would replace the playlist.
		 */
		PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}
		
		/**
		 * Throws FileNotFoundException when there is no such file. Content that does not parse
		 * leaves the loader FAILED without throwing.
		 */
		void readFile(final Context context, final String fileName) throws IOException {
			// A loader reads at most once. In any state but PENDING, including one cancelled
			// before it started, the method returns at once and leaves the playlist and timestamp
			// unchanged.
			if (state != PlaylistLoaderState.PENDING) {
				return;
			}
			state = PlaylistLoaderState.RUNNING;
			// The whole file is gathered as bytes and decoded once, so a UTF-8 character split
			// across two 4096-byte buffers still decodes whole.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[4096];
				int count;
				// The state is checked before each read, so a cancel stops the copy after the
				// current buffer. The finally block still closes the stream.
				while ((state == PlaylistLoaderState.RUNNING) && ((count = in.read(buffer)) > 0)) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// Only a cancel can have changed the state by this point. The partial bytes are
			// dropped and the state stays CANCELLED.
			if (state != PlaylistLoaderState.RUNNING) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist read = new Playlist();
				// An absent text field comes back as null. writeFile leaves out a null field,
				// because org.json's put with a null value removes the name, so nulls round-trip
				// as absent.
				read.id = json.optString("id", null);
				read.name = json.optString("name", null);
				// createdAt, tracks and savedAt are required. If one is missing, a JSONException
				// sets FAILED. The playlist and timestamp are assigned only after every field
				// parses, so they keep their old values.
				read.createdAt = json.getLong("createdAt");
				read.author = json.optString("author", null);
				read.copyright = json.optString("copyright", null);
				read.description = json.optString("description", null);
				read.artwork = json.optString("artwork", null);
				read.title = json.optString("title", null);
				read.subtitle = json.optString("subtitle", null);
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(track.optString("file", null),
						track.optString("title", null),
						track.optString("description", null),
						track.optString("type", null)));
				}
				timestamp = json.getLong("savedAt");
				playlist = read;
				state = PlaylistLoaderState.FINISHED;
			} catch (JSONException e) {
				state = PlaylistLoaderState.FAILED;
			}
		}
		
		Playlist createPlaylist(final Context context) {
			return playlist;
		}
		
		// Writes the whole playlist with the current time as its timestamp.
		void writeFile(final Context context, final String fileName) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("savedAt", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("createdAt", playlist.createdAt);
				json.put("author", playlist.author);
				json.put("copyright", playlist.copyright);
				json.put("description", playlist.description);
				json.put("artwork", playlist.artwork);
				json.put("title", playlist.title);
				json.put("subtitle", playlist.subtitle);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("file", item.file)
						.put("title", item.title)
						.put("description", item.description)
						.put("type", item.type));
				}
				json.put("tracks", tracks);
				// MODE_PRIVATE replaces any file of that name. A JSONException from building the
				// object is rethrown as an IOException, so callers handle one type. This method
				// neither reads nor changes the state.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		
		boolean isCancelled() {
			return (state == PlaylistLoaderState.CANCELLED);
		}
		
		boolean hasFailed() {
			return (state == PlaylistLoaderState.FAILED);
		}
		
		boolean isPending() {
			return (state == PlaylistLoaderState.PENDING);
		}
		
		boolean isRunning() {
			return (state == PlaylistLoaderState.RUNNING);
		}
	}
	
	/**
	 * Makes a new playlist from track arrays. cancel() may be called from the main thread while
	 * addTracks runs on the worker thread, and stops it.
	 */
	static class PlaylistBuilder {
		
		String author;
		String copyright;
		String description;
		String artwork;
		String title;
		String subtitle;
		
		/**
		 * Filled in place and returned by build, so every call to build returns this same object.
		 */
		private final Playlist playlist = new Playlist();
		/**
		 * Only PENDING, RUNNING, FINISHED and CANCELLED ever occur here.
		 */
		private volatile PlaylistLoader.PlaylistLoaderState state = PlaylistLoader.PlaylistLoaderState.PENDING;
		
		/**
		 * Stamps createdAt with the current time. The other constructor takes a given createdAt
		 * and leaves name null.
		 */
		PlaylistBuilder(final String id, final String name) {
			this(id, System.currentTimeMillis());
			playlist.name = name;
		}
		
		PlaylistBuilder(final String id, final long createdAt) {
			playlist.id = id;
			playlist.createdAt = createdAt;
		}
		
		// Adds one track for each file; the other arrays give each track's title, description and type.
		PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			// The first call moves PENDING to RUNNING, and later calls append to the same list.
			// After cancel or build the state is no longer RUNNING, so the loop adds nothing.
			if (state == PlaylistLoader.PlaylistLoaderState.PENDING) {
				state = PlaylistLoader.PlaylistLoaderState.RUNNING;
			}
			// titles, descriptions and types must each be at least as long as files, and extra
			// entries are ignored. Example: with 2 files and 1 title, the loop adds the first
			// track and then throws ArrayIndexOutOfBoundsException at i = 1.
			for (int i = 0; (i < files.length) && (state == PlaylistLoader.PlaylistLoaderState.RUNNING); i++) {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			return this;
		}
		
		Playlist build() {
			// Metadata is copied at build time, so fields set at any point before build still take
			// effect.
			playlist.author = author;
			playlist.copyright = copyright;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.title = title;
			playlist.subtitle = subtitle;
			// A cancelled builder stays CANCELLED and still returns its partial playlist. A
			// builder that never had addTracks called stays PENDING.
			if (state == PlaylistLoader.PlaylistLoaderState.RUNNING) {
				state = PlaylistLoader.PlaylistLoaderState.FINISHED;
			}
			return playlist;
		}
		
		void cancel() {
			state = PlaylistLoader.PlaylistLoaderState.CANCELLED;
		}
		
		boolean isCancelled() {
			return (state == PlaylistLoader.PlaylistLoaderState.CANCELLED);
		}
		
		boolean isPending() {
			return (state == PlaylistLoader.PlaylistLoaderState.PENDING);
		}
		
		boolean isRunning() {
			return (state == PlaylistLoader.PlaylistLoaderState.RUNNING);
		}
	}
}
