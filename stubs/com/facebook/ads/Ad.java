/*
 * Stand-in for Audience Network's Ad (ad service): what every ad object of the SDK is, as passed
 * to the listener callbacks.
 */
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    boolean isAdInvalidated();

    void destroy();
}
