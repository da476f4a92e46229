/* Stand-in for the Prebid SDK's interstitial controller listener (ad SDK). */
package org.prebid.mobile.rendering.bidding.interfaces;

import org.prebid.mobile.api.exceptions.AdException;

public interface InterstitialControllerListener {
    void onInterstitialReadyForDisplay();

    void onInterstitialFailedToLoad(AdException exception);

    void onInterstitialDisplayed();

    void onInterstitialFailedToDisplay(AdException exception);

    void onInterstitialImpression();

    void onInterstitialClicked();

    void onInterstitialClosed();

    void onUserEarnedReward();
}
