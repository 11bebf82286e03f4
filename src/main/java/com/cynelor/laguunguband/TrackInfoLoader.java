package com.cynelor.laguunguband;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up track info in the background. The listener hears the result on the main thread, and
 * nothing at all once the task is cancelled.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {
    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_RESPONSE = 2;
    public static final int ERROR_FORMAT = 3;
    public static final int ERROR_METADATA = 4;

    public interface TrackInfoLoaderListener {
        void trackInfoLoaded(TrackInfo info);

        void trackInfoLoadFailed(int errorType);
    }

    public interface PlaylistListener {
        void onTrackInfoLoaded(TrackInfo info);

        void onResponse(String response, int code);
    }

    private final TrackInfoLoaderListener listener;
    private int errorType;

    protected TrackInfoLoader(TrackInfoLoaderListener listener) {
        this.listener = listener;
    }

    /** Returns the info, or null after fail(). */
    protected abstract TrackInfo load(P source);

    /** Sets a metadata reader's data source. */
    protected interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * Opens a track with the platform's metadata reader. A readable track reports
     * TrackInfo.empty(): the screen shows station lines for any other TrackInfo and blanks artist,
     * album and year, so a track's own tags have no place in its dialog.
     */
    protected TrackInfo open(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return TrackInfo.empty();
        } catch (RuntimeException e) {
            return fail(ERROR_METADATA);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    protected TrackInfo fail(int errorType) {
        this.errorType = errorType;
        return null;
    }

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(P... sources) {
        return load(sources[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            listener.trackInfoLoaded(info);
        } else {
            listener.trackInfoLoadFailed(errorType);
        }
    }
}
