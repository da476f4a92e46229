/* Stand-in for the Prebid SDK's interstitial controller contract (ad SDK), made by renderers. */
package org.prebid.mobile.api.rendering;

import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public interface PrebidMobileInterstitialControllerInterface {
    void loadAd(AdUnitConfiguration adUnitConfiguration, BidResponse bidResponse);

    void show();

    void destroy();
}
