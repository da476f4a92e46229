/*
 * Stand-in for Google Mobile Ads' InitializationStatus (ad service): what MobileAds.initialize
 * hands to its listener when it completes. The plug-in only receives it.
 */
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
