/*
 * Fetches a uri into a file on the service's worker thread and announces each stage with a
 * broadcast named by its result suffix: CANCELLED, DOWNLOADING, PROGRESS, DOWNLOADED or ERROR.
 * Cancel requests are recorded in onStartCommand, and the read loop checks that shared map after
 * each chunk. Bytes go to a sibling .part file. It is renamed onto the target only after a
 * complete, uncancelled read, and deleted on cancel, failed rename or I/O error.
 */
package com.cynelor.laguunguband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Downloads one uri at a time to a file over HTTP and reports by local broadcasts, which carry
 * the request's extras. A CANCEL request takes effect at once, also on a running download.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.cynelor.laguunguband.extra.";
    private static final String CANCEL = "com.cynelor.laguunguband.FileDownloader.action.CANCEL";

    /**
     * Cancel times by uri: a download of that uri requested no later is stopped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (CANCEL.equals(intent.getAction())) {
            // Stored here, not in onHandleIntent, which runs only after the current download
            // finishes. A cancel without TIMESTAMP uses the current time, and a later cancel for
            // the same uri replaces the earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // With >=, a cancel at 1000 stops a request stamped 1000, while a cancel at 999 does not.
        // Entries are never removed, and a request without TIMESTAMP counts as 0, so any stored
        // cancel for its uri stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent reply(Intent request, String result) {
        Intent reply = new Intent("com.cynelor.laguunguband.FileDownloader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra into the reply, so receivers can tell which uri, path and
        // timestamp it answers.
        return reply.putExtras(request);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void sendError(Intent request, String message) {
        send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are queued like downloads; their work was already done in onStartCommand.
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));

        File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendError(intent, getString(R.string.download_error_file_exists, toPath));
            return;
        }
        File part = new File(toPath + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                conn.setRequestProperty("Accept", accept);
            }
            int code = conn.getResponseCode();
            // Any status outside 200..299 is reported as an error before reading the body.
            if (code < 200 || code > 299) {
                sendError(intent, getString(R.string.download_error_http, code, fromUri));
                return;
            }
            String type = conn.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lowercased, so "Text/HTML;
            // charset=UTF-8" is looked up as "text/html".
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(intent, getString(R.string.download_error_type, fromUri, type));
                return;
            }

            // getContentLength gives -1 when the length is unknown, so receivers see TOTAL_BYTES 0
            // in that case.
            long total = Math.max(conn.getContentLength(), 0);
            boolean cancelled = false;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0, reportedBytes = 0, reportedTime = System.currentTimeMillis();
                int n = 0;
                while (n != -1) {
                    n = in.read(buffer);
                    // Checked after the final read too, so a cancel arriving during the last chunk
                    // still discards the file.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    if (n > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                    }
                    long now = System.currentTimeMillis();
                    // progress every 64 KB or 250 ms, and at the end
                    if (done - reportedBytes >= 65536 || now - reportedTime >= 250 || n == -1) {
                        reportedBytes = done;
                        reportedTime = now;
                        send(reply(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                send(reply(intent, "CANCELLED"));
            } else if (part.renameTo(target)) {
                send(reply(intent, "DOWNLOADED"));
            } else {
                part.delete();
                sendError(intent, getString(R.string.download_error, fromUri, toPath));
            }
        } catch (IOException e) {
            // Also reached when connecting or getResponseCode fails, before any .part file exists.
            part.delete();
            sendError(intent, getString(R.string.download_error, fromUri, e.toString()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
