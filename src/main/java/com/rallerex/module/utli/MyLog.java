package com.rallerex.module.utli;

import android.util.Log;

import com.pelberix.cex.telenor.BuildConfig;

/**
 * Thin info-log wrapper for the rallerex screens. Silent when BuildConfig.DEBUG is false.
 */
public class MyLog {
    private static final String TAG = "rallerex";

    private MyLog() {
    }

    public static void i(String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, String.valueOf(msg));
        }
    }
}
