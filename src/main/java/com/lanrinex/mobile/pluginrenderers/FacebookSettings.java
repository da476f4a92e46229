/*
 * Supplies the Audience Network bidder code and bidder token for Prebid requests. The token can be
 * fetched by a blocking call. It can also be fetched through a single daemon worker thread that
 * posts the result to the main looper, so main-thread callers never wait on it.
 */
package com.lanrinex.mobile.pluginrenderers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.BidderTokenProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.prebid.mobile.LogUtil;

/**
 * Audience Network values that go into the Prebid request: the bidder code and the bidder token
 * sent as the buyer uid.
 */
public class FacebookSettings {
    private static final String TAG = "FacebookSettings";
    /**
     * Prebid Server's bidder code for Audience Network, the key of its buyer uid.
     */
    private static final String BIDDER_NAME = "audienceNetwork";
    /**
     * The token is computed off the main thread, one request at a time.
     */
    private static final ExecutorService tokenExecutor = Executors.newSingleThreadExecutor(runnable -> {
        // A daemon thread, so an idle worker does not keep the process from exiting; the name
        // identifies it in thread dumps.
        Thread thread = new Thread(runnable, "FacebookBidderToken");
        thread.setDaemon(true);
        return thread;
    });

    public interface BidderTokenCallback {
        void onBidderToken(String token);
    }

    public static String getBidderName() {
        return BIDDER_NAME;
    }

    /**
     * Blocking; prefer the callback form on the main thread.
     */
    public static String getBidderToken(Context context) {
        return BidderTokenProvider.getBidderToken(context);
    }

    /**
     * Fetches the token on a background thread and hands it to the callback on the main thread.
     * If the fetch fails, the error is logged and the callback is not called.
     */
    public static void getBidderToken(Context context, BidderTokenCallback callback) {
        // The application context is used so a passed Activity is not held by the queued task; the
        // given context is the fallback when it is null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The handler is bound to the main looper, so this works from any calling thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        tokenExecutor.execute(() -> {
            try {
                // Requests run one after another on the single worker, so a slow fetch delays
                // later callbacks.
                String token = BidderTokenProvider.getBidderToken(appContext);
                mainHandler.post(() -> callback.onBidderToken(token));
            } catch (Exception exception) {
                LogUtil.error(TAG, "Failed to get bidder token: " + exception.getMessage());
            }
        });
    }
}
