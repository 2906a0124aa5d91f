/*
 * Answers whether an active network is connected right now.
 */
package com.Beldevel.internationalsound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityChecker {
    /**
     * The application context, set by AudioCacheService.onCreate.
     */
    static Context context;

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as not connected. context must be set
        // first.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
