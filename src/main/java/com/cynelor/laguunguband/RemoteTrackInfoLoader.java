package com.cynelor.laguunguband;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Opens a remote track with the platform's metadata reader; reports as AssetTrackInfoLoader. */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String> {

    public RemoteTrackInfoLoader(TrackInfoLoaderListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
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
}
