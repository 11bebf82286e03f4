/*
 * Runnable that, when run, removes dialog 3 on the given Audio556714 activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.cynelor.laguunguband;

import android.widget.Toast;

final class Audio556714_TrackInfoFailure implements Runnable {
    final Audio556714 activity;

    Audio556714_TrackInfoFailure(Audio556714 audio556714) {
        this.activity = audio556714;
    }

    @Override
    public final void run() {
        Audio556714 audio556714 = this.activity;
        audio556714.removeDialog(3);
        Toast.makeText(audio556714, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
