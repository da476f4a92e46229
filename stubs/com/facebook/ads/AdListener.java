/*
 * Stand-in for Audience Network's AdListener (ad service): the load, click and impression
 * callbacks of an ad, called on the main looper.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
