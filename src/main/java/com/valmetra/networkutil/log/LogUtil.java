/*
 * Sends every message at error level through android.util.Log, whatever its severity.
 */
package com.valmetra.networkutil.log;

import android.util.Log;

/**
 * Writes the library's log lines under one tag.
 */
public class LogUtil {

    private static final String TAG = "NetWorkUtil";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
