/*
 * Stand-in for Google Mobile Ads' OnPaidEventListener (ad service): told the value an ad
 * earned once its impression is counted.
 */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
