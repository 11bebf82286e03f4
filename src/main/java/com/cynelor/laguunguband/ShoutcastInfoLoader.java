package com.cynelor.laguunguband;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTCAST v1 station's status line from /7.html on the stream's server:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastInfoLoader extends TrackInfoLoader<String> {
    private static final int MAX_PAGE_CHARS = 8192;

    public ShoutcastInfoLoader(TrackInfoLoaderListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo load(String streamUri) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // The server answers a client that is not a browser with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(ERROR_RESPONSE);
            }
            // The page is one short line; the cap stops an endless stream from being read.
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            // The song title is last and may hold commas itself.
            String[] fields = Html.fromHtml(page.toString()).toString().trim().split(",", 7);
            if (fields.length < 7) {
                return fail(ERROR_FORMAT);
            }
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return fail(ERROR_FORMAT);
        } catch (IOException e) {
            return fail(ERROR_NETWORK);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
