/*
 * Registers with Prebid as the plugin renderer named "facebook" and renders winning bids through
 * the Audience Network SDK. Banner requests get an AdView built here from the bid's adm, with an
 * anonymous AdListener that forwards SDK events to Prebid's DisplayViewListener and fires click
 * and impression URLs. Full-screen requests get a FacebookInterstitialController, which does its
 * own loading. initialize starts the SDK, or, if it is already running, posts the init callback on
 * the main thread so callers are notified in both cases.
 */
package com.lanrinex.mobile.pluginrenderers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;

import org.json.JSONObject;
import org.prebid.mobile.LogUtil;
import org.prebid.mobile.api.data.AdFormat;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface;
import org.prebid.mobile.api.rendering.pluginrenderer.PluginEventListener;
import org.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRenderer;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;
import org.prebid.mobile.rendering.bidding.listeners.DisplayVideoListener;
import org.prebid.mobile.rendering.bidding.listeners.DisplayViewListener;
import org.prebid.mobile.rendering.networking.tracking.ServerConnection;
import org.prebid.mobile.rendering.networking.tracking.TrackingManager;

public class FacebookPBMPluginRenderer implements PrebidMobilePluginRenderer {
    private static final String TAG = "FacebookPBMPluginRenderer";
    public static final String FB_PLUGIN_RENDERER_NAME = "facebook";
    public static final String FB_PLUGIN_RENDERER_VERSION = "1.0.0";

    public FacebookPBMPluginRenderer() {
    }

    @Override
    public JSONObject getData() {
        // No renderer-specific JSON is supplied.
        return null;
    }

    @Override
    public String getName() {
        return FB_PLUGIN_RENDERER_NAME;
    }

    @Override
    public String getVersion() {
        return FB_PLUGIN_RENDERER_VERSION;
    }

    @Override
    public boolean isSupportRenderingFor(AdUnitConfiguration configuration) {
        // A configuration matches when any one of the four listed formats is among its ad types.
        return configuration.isAdType(AdFormat.BANNER) || configuration.isAdType(AdFormat.INTERSTITIAL) || configuration.isAdType(AdFormat.VAST) || configuration.isAdType(AdFormat.NATIVE);
    }

    public void initialize(Context context, AudienceNetworkAds.InitListener listener) {
        if (!AudienceNetworkAds.isInitialized(context)) {
            Log.d(TAG, "initializing AudienceNetworkAds");
            AudienceNetworkAds.buildInitSettings(context)
                    .withInitListener(listener)
                    .initialize();
        } else {
            Log.d(TAG, "AudienceNetworkAds already initialized");
            // On this path the listener is never handed to the SDK, so it is invoked here with a
            // null result, posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                listener.onInitialized(null);
            });
        }
    }

    /**
     * A new listener is built per banner and captures that banner's winning bid, so click and
     * impression URLs come from it. On impression it reports displayed first, then the impression.
     */
    private static AdListener getAdListener(DisplayViewListener displayViewListener, Bid winningBid) {
        return new AdListener() {
            @Override
            public void onAdClicked(Ad ad) {
                displayViewListener.onAdClicked();

                String clickUrl = winningBid.getPrebid().getClickEventUrl();
                if (org.prebid.mobile.rendering.utils.helpers.Utils.isNotBlank(clickUrl)) {
                    LogUtil.debug(TAG, "Ad click fired");
                    TrackingManager.getInstance().fireEventTrackingURL(clickUrl);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                displayViewListener.onAdLoaded();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                displayViewListener.onAdFailed(new AdException("Third Party SDK", adError.getErrorMessage()));
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                displayViewListener.onAdDisplayed();
                displayViewListener.onAdImpression();

                String impressionUrl = winningBid.getPrebid().getImpEventUrl();
                if (!impressionUrl.isEmpty()) {
                    LogUtil.debug(TAG, "Impression fired");
                    ServerConnection.fireImpWithRetry(impressionUrl);
                }

            }
        };
    }

    /**
     * Event listeners are accepted and ignored; no registry is kept, so unregister has nothing to
     * remove.
     */
    @Override
    public void registerEventListener(PluginEventListener pluginEventListener, String listenerKey) {
    }

    @Override
    public void unregisterEventListener(String listenerKey) {
    }

    @Override
    public View createBannerAdView(Context context, DisplayViewListener displayViewListener, DisplayVideoListener displayVideoListener, AdUnitConfiguration adUnitConfiguration, BidResponse bidResponse) {
        Bid winningBid = bidResponse.getWinningBid();
        // Each failure path reports onAdFailed and returns an empty View rather than null, so the
        // caller always receives a view.
        if (winningBid == null) {
            displayViewListener.onAdFailed(new AdException(AdException.SERVER_ERROR, "winningBid is null"));
            return new View(context);
        }

        String placementId;
        try {
            JSONObject adm = new JSONObject(winningBid.getAdm());
            // The adm must be JSON carrying a string "placement_id"; a parse error or a missing
            // key ends in the malformed-adm failure.
            placementId = adm.getString("placement_id");
        } catch (Exception exception) {
            LogUtil.error("message: " + exception.getMessage());
            displayViewListener.onAdFailed(new AdException(AdException.SERVER_ERROR, "adm is malformed, bidder: AudienceNetwork"));
            return new View(context);
        }

        AdView adView;
        try {
            // Any exception from the AdView constructor is caught and reported as a third-party
            // failure with its message.
            adView = new AdView(context, placementId, winningBid.getAdm());
        } catch (Exception exception) {
            LogUtil.error("message:" + exception.getMessage());
            displayViewListener.onAdFailed(new AdException("Third Party SDK", "AdView could not be created: " + exception.getMessage()));
            return new View(context);
        }

        AdListener listener = getAdListener(displayViewListener, winningBid);
        // The view is returned right after loading starts; the load outcome reaches the caller
        // only through the listener.
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(listener).withBid(winningBid.getAdm()).build());
        return adView;
    }

    @Override
    public PrebidMobileInterstitialControllerInterface createInterstitialController(Context context, InterstitialControllerListener listener, AdUnitConfiguration adUnitConfiguration, BidResponse bidResponse) {
        // The ad unit and bid response are not passed here; the controller receives them later
        // through its loadAd.
        return new FacebookInterstitialController(context, listener);
    }
}
