/* Stand-in for the Prebid SDK's banner view listener (ad SDK), told by a renderer's banner. */
package org.prebid.mobile.rendering.bidding.listeners;

import org.prebid.mobile.api.exceptions.AdException;

public interface DisplayViewListener {
    void onAdLoaded();

    void onAdDisplayed();

    void onAdFailed(AdException exception);

    void onAdClicked();

    void onAdImpression();
}
