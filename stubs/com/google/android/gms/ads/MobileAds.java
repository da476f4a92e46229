/*
 * Stand-in for Google Mobile Ads' MobileAds (ad service). initialize reports completion to its
 * listener on the main looper, as the SDK does once its adapters are ready.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                // Completes with an empty status, while the SDK's status lists the state of each
                // adapter.
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }
}
