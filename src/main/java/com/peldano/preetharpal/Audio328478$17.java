/*
 * Handles the track info that a playlist lookup returns for one AudioItem: it closes dialog 3,
 * fills the activity's track info fields and shows them in dialog 2.
 */
package com.peldano.preetharpal;

final class Audio328478$17 implements PlaylistCallback {

    final Audio328478 activity;
    final AudioItem audioItem;

    Audio328478$17(Audio328478 audio328478, AudioItem audioItem) {
        activity = audio328478;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = audioItem.title;

        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared on this path, and title and description come from
        // the item rather than from the lookup.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
