/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info string, using audio
 * as the Context.
 */
package com.peldano.preetharpal;

import android.widget.Toast;

final class Audio328467$19 implements Runnable {

    final Audio328467 audio;

    Audio328467$19(Audio328467 audio) {
	this.audio = audio;
    }

    @Override
    public final void run() {
	// Dismiss the progress dialog.
	audio.removeDialog(3);
	Toast.makeText(audio, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
