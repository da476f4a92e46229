/*
 * Stand-in for Audience Network's RewardedVideoAdListener (ad service): AdListener plus the
 * completed (reward) and closed callbacks of a rewarded video.
 */
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
