package com.cynelor.laguunguband;

import java.util.HashMap;

/** Opens a remote track with the platform's metadata reader (see TrackInfoLoader.open). */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String> {

    public RemoteTrackInfoLoader(TrackInfoLoaderListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo load(String uri) {
        return open(r -> r.setDataSource(uri, new HashMap<String, String>()));
    }
}
