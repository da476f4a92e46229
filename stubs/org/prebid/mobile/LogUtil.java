/* Stand-in for the Prebid SDK's logger (ad SDK). Each level goes to android.util.Log. */
package org.prebid.mobile;

import android.util.Log;

public class LogUtil {
    private static final String DEFAULT_TAG = "PrebidMobile";

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String message) {
        Log.e(DEFAULT_TAG, message);
    }
}
