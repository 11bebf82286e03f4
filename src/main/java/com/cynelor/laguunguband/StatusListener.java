/*
 * Callback that receives a cache item's status, keyed by a string.
 */
package com.cynelor.laguunguband;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
