/*
 * Stand-in for Google Mobile Ads' LoadAdError (ad service): why a load failed, as a code and a
 * message (3 is the SDK's no-fill code).
 */
package com.google.android.gms.ads;

public class LoadAdError {
    static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        // The SDK's getCode and getMessage are missing here, so only this string shows the code
        // and message.
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
