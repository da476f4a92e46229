/* Stand-in for the Prebid SDK's targeting parameters (ad SDK): holds the user ext of requests. */
package org.prebid.mobile;

import org.prebid.mobile.rendering.models.openrtb.bidRequests.Ext;

public class TargetingParams {
    private static volatile Ext userExt;

    public static Ext getUserExt() {
        return userExt;
    }

    public static void setUserExt(Ext ext) {
        userExt = ext;
    }
}
