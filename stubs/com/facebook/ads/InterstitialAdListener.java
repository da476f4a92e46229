/*
 * Stand-in for Audience Network's InterstitialAdListener (ad service): AdListener plus the
 * displayed and dismissed callbacks of a full-screen interstitial.
 */
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
