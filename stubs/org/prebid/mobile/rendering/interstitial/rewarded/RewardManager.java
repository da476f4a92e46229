/* Stand-in for the Prebid SDK's reward manager (ad SDK): whether the user was already rewarded. */
package org.prebid.mobile.rendering.interstitial.rewarded;

public class RewardManager {
    private volatile boolean userRewardedAlready;

    public boolean getUserRewardedAlready() {
        return userRewardedAlready;
    }

    public void setUserRewardedAlready(boolean userRewardedAlready) {
        this.userRewardedAlready = userRewardedAlready;
    }
}
