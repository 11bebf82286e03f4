package com.cynelor.laguunguband;

/**
 * What a SHOUTCAST station reports about itself: status, listeners, bitrate and the song on air.
 * The shared empty() instance stands for "nothing known".
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
