/*
 * Shows track info for one AudioItem without any lookup result: dialog 3 is closed, only the
 * item's title and description are filled in, the other fields are blanked, and dialog 2 is shown.
 */
package com.peldano.preetharpal;

final class Audio328478$18 implements Runnable {

    final Audio328478 activity;
    final AudioItem audioItem;

    Audio328478$18(Audio328478 audio328478, AudioItem audioItem) {
        activity = audio328478;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, unlike the playlist
        // callback.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
