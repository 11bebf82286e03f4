package com.cynelor.laguunguband;

/*
 * One cache record: keep is the cached flag, fileName the path of the downloaded file.
 */
public class CacheItem {

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public boolean keep;
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
