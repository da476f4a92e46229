/* Stand-in for the Prebid SDK's reward (ad SDK); the project only passes the type along. */
package org.prebid.mobile.rendering.interstitial.rewarded;

public class Reward {
}
