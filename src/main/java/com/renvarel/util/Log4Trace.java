package com.renvarel.util;

import android.util.Log;

import com.pelberix.cex.telenor.BuildConfig;

/**
 * Debug log, written only in debug builds.
 */
public class Log4Trace {
    private static final String TAG = "CEX";

    public static void d(String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
