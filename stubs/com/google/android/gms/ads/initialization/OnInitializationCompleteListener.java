/*
 * Stand-in for Google Mobile Ads' OnInitializationCompleteListener (ad service): told when
 * MobileAds.initialize has completed.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
