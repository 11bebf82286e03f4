package com.cynelor.laguunguband;

/** Hears the tags read for a track. */
public interface TrackInfoCallback {
    void onTrackMetadata(TrackMetadata metadata);
}
