/* Stand-in for the Prebid SDK's InterstitialView listener (ad SDK). */
package org.prebid.mobile.rendering.bidding.interfaces;

import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.InterstitialView;
import org.prebid.mobile.rendering.models.AdDetails;

public interface InterstitialViewListener {
    void onAdLoaded(InterstitialView view, AdDetails adDetails);

    void onAdFailed(InterstitialView view, AdException exception);

    void onAdDisplayed(InterstitialView view);

    void onAdDisplayFailed(InterstitialView view, AdException exception);

    void onAdImpression(InterstitialView view);

    void onAdClicked(InterstitialView view);

    void onAdClickThroughClosed(InterstitialView view);

    void onAdCompleted(InterstitialView view);

    void onAdClosed(InterstitialView view);
}
