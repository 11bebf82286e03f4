/*
 * Runs as a foreground IntentService. It takes the map registered with AudioCacheService under the
 * requested file name, writes it privately to app storage, and broadcasts SAVED or ERROR with the
 * file name. A file name with no registered map is reported as ERROR and nothing is written.
 * AudioCacheUpdater reuses the foreground helper and save.
 */
package com.cynelor.laguunguband;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * Writes a registered cache map to the app's files. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 556715;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Meets the foreground start the caller asked for, with a small notification.
     */
    static void startForeground(Service service) {
        // Uses the audio_cache notification channel and a fixed id, so this service and
        // AudioCacheUpdater post under the same notification id.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .build());
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name, and the stream is closed even when
        // writing fails.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the worker handles the intent, so the service is in the foreground as
        // soon as it is started.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynelor.laguunguband.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                // ERROR
            }
        }
        Intent broadcastIntent = new Intent("com.cynelor.laguunguband.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cynelor.laguunguband.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
