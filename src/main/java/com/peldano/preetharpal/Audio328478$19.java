/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.peldano.preetharpal;

import android.widget.Toast;

final class Audio328478$19 implements Runnable {

    final Audio328478 activity;

    Audio328478$19(Audio328478 audio328478) {
        activity = audio328478;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
