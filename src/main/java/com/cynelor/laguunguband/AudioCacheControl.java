/*
 * Lists the operations a client performs on the audio cache: starting downloads, looking up and
 * deleting records by key, and setting a record's progress, status and keep flag.
 */
package com.cynelor.laguunguband;

import android.app.PendingIntent;

/*
 * The calls a client makes on the audio cache service.
 */
public interface AudioCacheControl {
    boolean download(String fromURI, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
    boolean downloadItem(String key);
    boolean deleteItem(String key);
    CacheItem getItem(String key);
    boolean hasItem(String key);
    boolean isItemCached(String key);
    String getItemPath(String key);
    void setItemProgress(String key, int progressPercent);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemKeep(String key, boolean isKeep);
}
