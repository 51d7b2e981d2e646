/*
 * Each fetch starts its own thread, downloads the page, parses it and sends exactly one outcome
 * through report. Calls may therefore overlap, and their results reach the main looper in the
 * order the threads finish.
 */
package com.peldano.preetharpal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Asks a Shoutcast server for its status page, scheme://host:port/7.html, whose text is one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * off the main thread, and reports to the callback on the main thread.
 */
class ShoutcastMetadataFetcher {
	
	/**
	 * On success only onMetadata is called. On failure onHtml comes first with a negative code:
	 * -1 when the page is not that line, -2 when no page could be had (html is null), -3 when the
	 * server reports the stream down; then onMetadata(null).
	 */
	interface MediaCallback {
		
		void onHtml(String html, int code);
		
		void onMetadata(ShoutcastMetadata md);
	}
	
	private final MediaCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	ShoutcastMetadataFetcher(final MediaCallback callback) {
		this.callback = callback;
	}
	
	void fetch(final String streamUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String html = null;
				try {
					InputStream in = new URL(new URL(streamUrl), "/7.html").openStream();
					try {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int count;
						while ((count = in.read(buffer)) > 0) {
							bytes.write(buffer, 0, count);
						}
						html = bytes.toString("UTF-8");
					} finally {
						in.close();
					}
				} catch (IOException e) {
					report(null, -2, null);
					return;
				}
				// The line may stand inside <html><body> tags, and the song title may hold commas.
				String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
				try {
					// The split limit of 7 keeps later commas in the title. "3,1,5,32,4,96,Song,
					// with a comma" gives bitrate 96 and the title "Song, with a comma",
					// untrimmed. The first six fields must all be integers; otherwise the result
					// is -1.
					if (values.length == 7) {
						int[] numbers = new int[6];
						for (int i = 0; i < 6; i++) {
							numbers[i] = Integer.parseInt(values[i].trim());
						}
						// Field 1 is streamstatus, and 0 means the stream is down.
						// "0,0,0,32,0,128," still splits into 7 values, the last one empty, and
						// reports -3 with the raw page, tags included.
						if (numbers[1] == 0) {
							report(html, -3, null);
						} else {
							report(null, 0, new ShoutcastMetadata(numbers[5], values[6]));
						}
						return;
					}
				} catch (NumberFormatException e) {
				}
				report(html, -1, null);
			}
		}).start();
	}
	
	private void report(final String html, final int code, final ShoutcastMetadata md) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Code 0 marks success, so onHtml is skipped and onMetadata gets the result.
				if (code != 0) {
					callback.onHtml(html, code);
				}
				callback.onMetadata(md);
			}
		});
	}
}
