/* Stand-in for the Prebid SDK's banner video listener (ad SDK); the project calls none of it. */
package org.prebid.mobile.rendering.bidding.listeners;

public interface DisplayVideoListener {
}
