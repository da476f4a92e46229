/*
 * Stand-in for the Prebid SDK's ad unit configuration (ad SDK): the format, rewarded and muted
 * flags, the ad chain's position fields and a reward manager. A clone shares the reward manager.
 */
package org.prebid.mobile.configuration;

import org.prebid.mobile.api.data.AdFormat;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.interstitial.rewarded.RewardManager;
import org.prebid.mobile.rendering.models.openrtb.bidRequests.MobileSdkPassThrough;

public class AdUnitConfiguration implements Cloneable {
    public int totalLoadedAds;
    public int adIndex;

    private AdFormat adFormat;
    private boolean rewarded;
    private boolean muted;
    private RewardManager rewardManager = new RewardManager();

    public void setAdFormat(AdFormat adFormat) {
        this.adFormat = adFormat;
    }

    public boolean isAdType(AdFormat format) {
        return adFormat == format;
    }

    public void setRewarded(boolean rewarded) {
        this.rewarded = rewarded;
    }

    public boolean isRewarded() {
        return rewarded;
    }

    public void setIsMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    public RewardManager getRewardManager() {
        return rewardManager;
    }

    /** Applies the settings that the response passes through to the SDK. */
    public void modifyUsingBidResponse(BidResponse bidResponse) {
        MobileSdkPassThrough passThrough = bidResponse != null ? bidResponse.getMobileSdkPassThrough() : null;
        if (passThrough != null) {
            passThrough.modifyAdUnitConfiguration(this);
        }
    }

    @Override
    public AdUnitConfiguration clone() {
        try {
            return (AdUnitConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
