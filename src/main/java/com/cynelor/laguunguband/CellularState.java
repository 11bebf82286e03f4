package com.cynelor.laguunguband;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class CellularState {

    /**
     * Downloads are allowed on any connection.
     */
    static boolean isDownloadAllowed() {
        return true;
    }

    /**
     * True when the active network is a connected cellular data network.
     */
    static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) AudioCacheMap.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
