/*
 * Stand-in for the Prebid SDK's server connection (ad SDK): HTTP GETs of tracking URLs, sent off
 * the main thread on one background thread. A blank URL is skipped.
 */
package org.prebid.mobile.rendering.networking.tracking;

import org.prebid.mobile.LogUtil;
import org.prebid.mobile.rendering.utils.helpers.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerConnection {
    private static final String TAG = "ServerConnection";
    private static final int TIMEOUT_MS = 10000;
    private static final int IMP_ATTEMPTS = 3;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PrebidTracking");
        thread.setDaemon(true);
        return thread;
    });

    /** Sends the impression, trying up to three times while the server does not answer 2xx. */
    public static void fireImpWithRetry(String url) {
        fire(url, IMP_ATTEMPTS, null);
    }

    /** GETs the URL off the main thread, then runs done (if any) on that thread. */
    public static void fire(String url, int attempts, Runnable done) {
        executor.execute(() -> {
            if (Utils.isNotBlank(url)) {
                for (int i = 0; i < attempts && !get(url); i++) {
                    LogUtil.debug(TAG, "Attempt " + (i + 1) + " failed: " + url);
                }
            }
            if (done != null) {
                done.run();
            }
        });
    }

    private static boolean get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            LogUtil.error(TAG, "GET " + url + " failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
