/*
 * Stand-in for Google Mobile Ads' AdListener (ad service): the loader's listener for clicks on
 * its ads and for load failures.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
