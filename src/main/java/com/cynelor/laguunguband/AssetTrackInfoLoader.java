package com.cynelor.laguunguband;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Opens a bundled track with the platform's metadata reader. A readable track reports
 * TrackInfo.empty(): the screen shows station lines for any other TrackInfo and blanks artist,
 * album and year, so a track's own tags have no place in its dialog.
 */
public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoLoader(TrackInfoLoaderListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.empty();
        } catch (RuntimeException e) {
            return fail(ERROR_METADATA);
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
