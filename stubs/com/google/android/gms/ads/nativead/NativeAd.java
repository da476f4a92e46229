/*
 * Stand-in for Google Mobile Ads' NativeAd (ad service): one loaded native ad with the assets
 * and the paid value in micros that its maker gives it. NativeAdView reports its clicks to the
 * AdListener of the loader that handed it out and its paid value once, until it is destroyed.
 */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;

public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final Image icon;
    private final MediaContent mediaContent;
    private final long paidValueMicros;

    private OnPaidEventListener paidListener;
    private AdListener loaderListener;
    private boolean paidReported = false;
    private boolean destroyed = false;

    /**
     * The SDK's NativeAd is abstract and built by the SDK. This public constructor lets tests make
     * ads with fixed assets and a fixed paid value.
     */
    public NativeAd(String headline, String body, String callToAction, Drawable icon,
                    MediaContent mediaContent, long paidValueMicros) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon == null ? null : new Image(icon);
        this.mediaContent = mediaContent;
        this.paidValueMicros = paidValueMicros;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public void destroy() {
        destroyed = true;
        paidListener = null;
        loaderListener = null;
    }

    /** Stand-in wiring: AdLoader names the listener of the loader that produced this ad. */
    public void bindLoaderListener(AdListener listener) {
        this.loaderListener = listener;
    }

    void reportClick() {
        if (destroyed || loaderListener == null) return;
        loaderListener.onAdClicked();
    }

    /** The impression: the paid value goes once to the listener set at this moment, if any. */
    void reportImpression() {
        if (destroyed || paidReported) return;
        paidReported = true;
        if (paidListener != null) {
            paidListener.onPaidEvent(new AdValue(paidValueMicros));
        }
    }

    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
