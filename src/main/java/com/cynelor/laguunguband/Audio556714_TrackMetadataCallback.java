/*
 * Fills the Audio556714 activity's track-info fields for one AudioItem from a TrackMetadata
 * result, then shows dialog 2. It removes dialog 3 and clears trackInfoTask and
 * pendingTrackInfoItem. Title and description come from the item, while artist, album and year
 * come from the metadata; a null metadata leaves those three as empty strings, as
 * Audio556714_TrackInfoFallback does. Shoutcast is always blanked and the scroll reset to 0 before
 * showDialog(2).
 */
package com.cynelor.laguunguband;

final class Audio556714_TrackMetadataCallback implements TrackInfoCallback {
    final Audio556714 activity;
    final AudioItem audioItem;

    Audio556714_TrackMetadataCallback(Audio556714 audio556714, AudioItem audioItem) {
        this.activity = audio556714;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        Audio556714 audio556714 = this.activity;
        audio556714.removeDialog(3);
        audio556714.trackInfoTask = null;
        audio556714.trackInfoTitle = this.audioItem.title;
        if (metadata != null) {
            audio556714.trackInfoArtist = metadata.artist;
            audio556714.trackInfoAlbum = metadata.album;
            audio556714.trackInfoYear = metadata.year;
        } else {
            audio556714.trackInfoArtist = "";
            audio556714.trackInfoAlbum = "";
            audio556714.trackInfoYear = "";
        }
        audio556714.trackInfoShoutcast = "";
        audio556714.trackInfoDescription = this.audioItem.description;
        audio556714.trackInfoScrollY = 0;
        audio556714.showingTrackInfo = true;
        audio556714.pendingTrackInfoItem = null;
        audio556714.showDialog(2);
    }
}
