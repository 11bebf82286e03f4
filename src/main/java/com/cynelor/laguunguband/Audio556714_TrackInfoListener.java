/*
 * Forwards track-info loader callbacks for one AudioItem to the Audio556714 activity. A loaded
 * TrackInfo goes to showTrackInfo along with the item. A response with code -1 or -3 is stored in
 * lastBadHtml, and other codes are ignored.
 */
package com.cynelor.laguunguband;

final class Audio556714_TrackInfoListener implements TrackInfoLoader.PlaylistListener {
    final Audio556714 activity;
    final AudioItem audioItem;

    Audio556714_TrackInfoListener(Audio556714 audio556714, AudioItem audioItem) {
        this.activity = audio556714;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.showTrackInfo(this.audioItem, trackInfo);
    }

    @Override
    public final void onResponse(String response, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = response;
        }
    }
}
