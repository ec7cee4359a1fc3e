package com.ixlerel.dev573084.app761210;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import java.io.File;

/**
 * Network and storage checks for the audio cache, made against the application context that
 * AudioCacheService hands over in its onCreate.
 */
public class ConnectivityChecker {

    /**
     * The application context; also gives AudioCacheMap its cache directory.
     */
    static Context appContext;

    /**
     * Must be called before any check. Until then appContext is null and every check throws.
     */
    static void init(Context context) {
        // Keeps the application context, not the caller's, so the static field does not hold an
        // activity or service alive.
        appContext = context.getApplicationContext();
    }

    /**
     * True when there is a connected network.
     */
    public static boolean isAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unavailable.
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the app's cache directory can be written, so cached files can be kept.
     */
    public static boolean isCacheEnabled() {
        File dir = appContext.getCacheDir();
        return dir != null && dir.canWrite();
    }

    /**
     * Downloads that were only queued start on a connected network that is not metered.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
