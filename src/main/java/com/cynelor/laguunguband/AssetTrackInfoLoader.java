/*
 * Reads a bundled track's metadata by giving the inherited open helper the asset's byte range
 * inside the package file.
 */
package com.cynelor.laguunguband;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Opens a bundled track with the platform's metadata reader (see TrackInfoLoader.open). */
public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoLoader(TrackInfoLoaderListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo load(final AssetFileDescriptor afd) {
        try {
            return open(r -> r.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
