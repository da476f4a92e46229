/*
 * Stand-in for the Prebid SDK's plug-in renderer contract (ad SDK): the SDK asks a registered
 * renderer for a banner view or an interstitial controller for a winning bid.
 */
package org.prebid.mobile.api.rendering.pluginrenderer;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;
import org.prebid.mobile.rendering.bidding.listeners.DisplayVideoListener;
import org.prebid.mobile.rendering.bidding.listeners.DisplayViewListener;

public interface PrebidMobilePluginRenderer {
    String getName();

    String getVersion();

    JSONObject getData();

    boolean isSupportRenderingFor(AdUnitConfiguration configuration);

    void registerEventListener(PluginEventListener pluginEventListener, String listenerKey);

    void unregisterEventListener(String listenerKey);

    View createBannerAdView(Context context, DisplayViewListener displayViewListener,
                            DisplayVideoListener displayVideoListener,
                            AdUnitConfiguration adUnitConfiguration, BidResponse bidResponse);

    PrebidMobileInterstitialControllerInterface createInterstitialController(Context context,
            InterstitialControllerListener listener, AdUnitConfiguration adUnitConfiguration,
            BidResponse bidResponse);

    default void initialize(Context context) {
    }
}
