/*
 * Stand-in for Google Mobile Ads' AdValue (ad service): the revenue of one paid event, in
 * micros of the currency unit.
 */
package com.google.android.gms.ads;

public class AdValue {
    /**
     * Only micros are kept here, while the SDK's AdValue also carries a currency code and a
     * precision type.
     */
    private final long valueMicros;

    public AdValue(long valueMicros) {
        this.valueMicros = valueMicros;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
