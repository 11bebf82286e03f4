package com.cynelor.laguunguband;

/** A track's own tags. */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
