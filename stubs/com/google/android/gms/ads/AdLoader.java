/*
 * Stand-in for Google Mobile Ads' AdLoader (ad service). loadAd answers on the main looper: it
 * hands the next ad queued for the ad unit to the native-ad listener, or reports a no-fill
 * LoadAdError to the AdListener when none is queued. Only a test or an example queues ads, with
 * queueAd, playing the ad server's part.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class AdLoader {
    private static final Map<String, ArrayDeque<NativeAd>> queues = new HashMap<>();

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdListener = builder.nativeAdListener;
        this.adListener = builder.adListener;
    }

    /** Stand-in only: the ad server will answer the next load for adUnitId with this ad. */
    public static void queueAd(String adUnitId, NativeAd ad) {
        synchronized (queues) {
            queues.computeIfAbsent(adUnitId, k -> new ArrayDeque<>()).add(ad);
        }
    }

    /** Stand-in only: drops every queued ad. */
    public static void clearQueuedAds() {
        synchronized (queues) {
            queues.clear();
        }
    }

    private static NativeAd nextAd(String adUnitId) {
        synchronized (queues) {
            ArrayDeque<NativeAd> queue = queues.get(adUnitId);
            return queue == null ? null : queue.poll();
        }
    }

    /**
     * The request is ignored. Ads come only from the static queue that queueAd fills, which every
     * loader shares, while the real loader asks the ad server using the request.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            NativeAd ad = nextAd(adUnitId);
            if (ad == null) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(
                            new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill."));
                }
                return;
            }
            ad.bindLoaderListener(adListener);
            if (nativeAdListener != null) {
                nativeAdListener.onNativeAdLoaded(ad);
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
