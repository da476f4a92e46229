/*
 * Stand-in for Audience Network's AdSettings (ad service): keeps the hashed ids of test devices.
 */
package com.facebook.ads;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new LinkedHashSet<>();

    public static synchronized void addTestDevice(String deviceIdHash) {
        if (deviceIdHash != null && !deviceIdHash.isEmpty()) {
            // Nothing here reads the stored hashes, so unlike Audience Network, which serves test
            // ads to listed devices, this changes nothing.
            testDevices.add(deviceIdHash);
        }
    }
}
