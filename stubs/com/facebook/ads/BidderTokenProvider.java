/*
 * Stand-in for Audience Network's BidderTokenProvider (ad service). The token identifies this
 * device and app to the bidder: a hash of the Android ID (or, when there is none, of an id made
 * once per install and kept in preferences) and the package name.
 */
package com.facebook.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class BidderTokenProvider {
    private static final String PREFS = "com.facebook.ads.bidder";
    private static final String KEY_INSTALL_ID = "install_id";

    public static synchronized String getBidderToken(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            deviceId = prefs.getString(KEY_INSTALL_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_INSTALL_ID, deviceId).commit();
            }
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((deviceId + ":" + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
