package com.cynelor.laguunguband;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The audio screen streams its tracks; no setting offers another type.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
