/*
 * Stand-in for SafeDK's logger (an analytics monitor that the app build injects). It only writes
 * the message to the Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
