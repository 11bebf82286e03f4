package com.cynelor.laguunguband;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio into the
 * shared folder for that kind of sound, adds it to the MediaStore and sets it with
 * RingtoneManager. Answers with the local broadcast RINGTONE_SET, or ERROR with a MESSAGE extra.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.cynelor.laguunguband.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            setSound(item, folder, type);
            answer = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            answer = new Intent(PREFIX + "ERROR");
            answer.putExtra(PREFIX + "MESSAGE", getString(R.string.set_ringtone_failed, e.getMessage()));
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        InputStream in = open(item, folder);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the MediaStore places the file in the shared folder and hands it out.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            copy(in, uri != null ? getContentResolver().openOutputStream(uri) : null);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            String path = new File(dir, name).getAbsolutePath();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // An entry left for this path by an earlier run is replaced. Dropping it can take the
            // file with it, so this comes before the copy.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            copy(in, new FileOutputStream(path));
            values.put(MediaStore.MediaColumns.DATA, path);
            uri = getContentResolver().insert(table, values);
        }
        if (uri == null) {
            throw new IOException(getString(R.string.set_ringtone_not_added));
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** The bundled asset, else a cached copy, else the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        String cachedPath = AudioService.getCachedPath(item.uri);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Closes both; a null out (no MediaStore entry) copies nothing. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while (out != null && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
