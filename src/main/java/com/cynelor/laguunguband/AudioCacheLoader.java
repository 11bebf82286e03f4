/*
 * Runs on an IntentService worker thread. It reads the cache map saved under the requested file
 * name, registers it with AudioCacheService, and reports the outcome in a local broadcast whose
 * action ends in LOADED, FILE_NOT_FOUND or ERROR. The request's MERGE_AND_DELETE flag and file
 * name are echoed back, so the receiver decides what to do with the loaded map.
 */
package com.cynelor.laguunguband;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * Reads a cache map from the app's files and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Also used by AudioCacheUpdater. Exceptions pass to the caller, and the stream is closed even
     * when reading fails. A missing file surfaces as FileNotFoundException from openFileInput.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynelor.laguunguband.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.cynelor.laguunguband.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cynelor.laguunguband.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
