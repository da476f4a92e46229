/*
 * Stand-in for Google Mobile Ads' NativeAdView (ad service): the container of a native ad's asset
 * views. setNativeAd makes a click on each registered asset view a click on the ad, and once the
 * view is attached to a window the ad counts its impression and reports its paid value.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View mediaView;
    private View headlineView;
    private View bodyView;
    private View iconView;
    private View callToActionView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        for (View asset : new View[]{mediaView, headlineView, bodyView, iconView, callToActionView}) {
            if (asset != null) {
                asset.setOnClickListener(v -> ad.reportClick());
            }
        }
        if (isAttachedToWindow()) {
            ad.reportImpression();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (nativeAd != null) {
            nativeAd.reportImpression();
        }
    }
}
