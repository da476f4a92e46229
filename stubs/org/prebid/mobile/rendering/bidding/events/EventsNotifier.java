/* Stand-in for the Prebid SDK's events notifier (ad SDK): GETs an ad's "loaded" event URL. */
package org.prebid.mobile.rendering.bidding.events;

import org.prebid.mobile.LogUtil;
import org.prebid.mobile.rendering.networking.tracking.ServerConnection;

public class EventsNotifier {
    private static final String TAG = "EventsNotifier";

    public static void notifyAdLoaded(String url, long loadTimeMs) {
        LogUtil.debug(TAG, "Ad loaded in " + loadTimeMs + " ms");
        ServerConnection.fire(url, 1, null);
    }
}
