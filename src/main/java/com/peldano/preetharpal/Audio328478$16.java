/*
 * Relays a Shoutcast metadata lookup for one AudioItem back to the activity: metadata that arrives
 * is shown as track info for that item, and error HTML may be kept on the activity.
 */
package com.peldano.preetharpal;

final class Audio328478$16 implements ShoutcastMetadataFetcher.MediaCallback {

    final Audio328478 activity;
    final AudioItem audioItem;

    Audio328478$16(Audio328478 audio328478, AudioItem audioItem) {
        activity = audio328478;

        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata shoutcastMetadata) {
        activity.showTrackInfo(audioItem, shoutcastMetadata);
    }

    @Override
    public final void onHtml(String badHtml, int code) {
        // Only codes -3 and -1 keep the HTML; any other error leaves lastBadHtml
        // unchanged.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = badHtml;
        }
    }
}
