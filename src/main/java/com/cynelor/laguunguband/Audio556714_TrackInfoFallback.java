/*
 * Runnable that shows dialog 2 for an AudioItem using only the item's own title and description.
 * It removes dialog 3, clears the pending task and item, blanks the artist, album, year and
 * shoutcast fields, and resets the scroll to the top. It then sets showingTrackInfo and, last of
 * all, calls showDialog(2).
 */
package com.cynelor.laguunguband;

final class Audio556714_TrackInfoFallback implements Runnable {
    final Audio556714 activity;
    final AudioItem audioItem;

    Audio556714_TrackInfoFallback(Audio556714 audio556714, AudioItem audioItem) {
        this.activity = audio556714;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        Audio556714 audio556714 = this.activity;
        audio556714.removeDialog(3);
        audio556714.trackInfoTask = null;
        audio556714.pendingTrackInfoItem = null;
        audio556714.trackInfoTitle = this.audioItem.title;
        audio556714.trackInfoArtist = "";
        audio556714.trackInfoAlbum = "";
        audio556714.trackInfoYear = "";
        audio556714.trackInfoShoutcast = "";
        audio556714.trackInfoDescription = this.audioItem.description;
        audio556714.trackInfoScrollY = 0;
        audio556714.showingTrackInfo = true;
        audio556714.showDialog(2);
    }
}
