/*
 * Records a finished download for one key in the named cache map, then saves that map. It uses the
 * map registered with AudioCacheService if there is one, or otherwise loads it from its file. When
 * no file exists it starts an empty map. The broadcast result is SAVED only when the save
 * succeeds.
 */
package com.cynelor.laguunguband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Marks a finished download in a cache map that is not the current one, and saves that map.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        String filename = intent.getStringExtra("com.cynelor.laguunguband.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cynelor.laguunguband.extra.KEY");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A new map holds only this record, so the save below creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // Path, keep flag and DOWNLOADED status are set together, so for this key isCached is
            // true and getPath gives the downloaded file.
            map.setPath(key, intent.getStringExtra("com.cynelor.laguunguband.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            // ERROR
        }
        // Carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT on from the request.
        Intent broadcastIntent = new Intent("com.cynelor.laguunguband.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
