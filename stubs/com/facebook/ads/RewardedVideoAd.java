/*
 * Stand-in for Audience Network's RewardedVideoAd (ad service). Loads from a bid payload; when
 * shown it reports the impression, and when closed, completed (the reward) and then closed (see
 * FullScreenAdDialog).
 */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAdDialog {

    public RewardedVideoAd(Context context, String placementId) {
        super(context, placementId);
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        load(config.listener, config.bid);
    }

    @Override
    protected void onShown() {
        if (listener != null) listener.onLoggingImpression(this);
    }

    @Override
    protected void onClosed() {
        // Closing always grants the reward here, even right after showing, while Audience Network
        // reports completion only when the video has played to its end.
        if (listener instanceof RewardedVideoAdListener) {
            ((RewardedVideoAdListener) listener).onRewardedVideoCompleted();
            ((RewardedVideoAdListener) listener).onRewardedVideoClosed();
        }
    }

    public static class RewardedVideoLoadAdConfig {
        private final RewardedVideoAdListener listener;
        private final String bid;

        private RewardedVideoLoadAdConfig(RewardedVideoAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener listener;
        private String bid;

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        /** The stand-in caches nothing, so caching cannot fail and the setting changes nothing. */
        public RewardedVideoAdLoadConfigBuilder withFailOnCacheFailureEnabled(boolean failOnCacheFailure) {
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(listener, bid);
        }
    }
}
