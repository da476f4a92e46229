/* Stand-in for the Prebid SDK's ad formats (ad SDK). */
package org.prebid.mobile.api.data;

public enum AdFormat {
    BANNER,
    INTERSTITIAL,
    VAST,
    NATIVE
}
