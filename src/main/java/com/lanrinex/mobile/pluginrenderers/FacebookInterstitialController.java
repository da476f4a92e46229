/*
 * Adapts Audience Network full-screen ads to Prebid's interstitial controller contract. loadAd
 * reads the winning bid, takes the placement id from its adm JSON, and starts loading either an
 * InterstitialAd or a RewardedVideoAd, depending on the ad unit's rewarded flag. The SDK then
 * calls back into this object as its listener. Each callback is forwarded to the
 * InterstitialControllerListener, and click and impression tracking URLs from the bid response are
 * fired. show is meant to follow a successful load; destroy drops the listener and bid response,
 * after which SDK callbacks skip notifying.
 */
package com.lanrinex.mobile.pluginrenderers;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.lang.ref.WeakReference;
import java.util.EnumSet;

import org.json.JSONObject;
import org.prebid.mobile.LogUtil;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;
import org.prebid.mobile.rendering.networking.WinNotifier;
import org.prebid.mobile.rendering.networking.tracking.ServerConnection;
import org.prebid.mobile.rendering.networking.tracking.TrackingManager;

public class FacebookInterstitialController implements PrebidMobileInterstitialControllerInterface, InterstitialAdListener, RewardedVideoAdListener {
    private static final String TAG = "FacebookInterstitialController";
    /**
     * Held weakly so the controller does not keep the Context alive; loadAd passes
     * weakContext.get(), which is null once that context has been collected.
     */
    private final WeakReference<Context> weakContext;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Cleared by destroy, and every SDK callback checks it before use. The failure paths in loadAd
     * and show call it directly, so those two methods expect to run before destroy.
     */
    private InterstitialControllerListener listener;
    /**
     * Stored only once a load has been started; fireWin, onAdClicked and onLoggingImpression read
     * tracking data from it.
     */
    private BidResponse bidResponse;
    /**
     * Set anew on each loadAd from the ad unit configuration. It picks which ad show displays, and
     * it makes onLoggingImpression also report a display for rewarded ads.
     */
    private boolean isRewarded = false;

    public FacebookInterstitialController(Context context, InterstitialControllerListener listener) {
        this.weakContext = new WeakReference<>(context);
        this.listener = listener;
    }

    /**
     * Sends the win notice for the stored bid response; the completion callback is empty, so show
     * does not wait for it.
     */
    private void fireWin() {
        WinNotifier notifier = new WinNotifier();
        notifier.notifyWin(bidResponse, () -> {
        });
    }

    /**
     * Any earlier interstitial is destroyed first, so a reload holds one SDK instance. The full
     * adm is passed as the bid payload, and the VIDEO cache flag asks the SDK to pre-cache video
     * media.
     */
    private void loadInterstitialAd(Context context, String placementId, String bid) {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        interstitialAd = new InterstitialAd(context, placementId);
        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(this)
                        .withBid(bid)
                        .withCacheFlags(EnumSet.of(CacheFlag.VIDEO))
                        .build());
    }

    /**
     * Mirrors the interstitial path for rewarded video; withFailOnCacheFailureEnabled(true) makes
     * the load report an error when media caching fails.
     */
    private void loadRewardedVideoAd(Context context, String placementId, String bid) {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }

        rewardedVideoAd = new RewardedVideoAd(context, placementId);
        rewardedVideoAd.loadAd(
                rewardedVideoAd.buildLoadAdConfig()
                        .withAdListener(this)
                        .withBid(bid)
                        .withFailOnCacheFailureEnabled(true)
                        .build());
    }

    /**
     * Two guards run in order: an ad that was never created or is not loaded fails first, then an
     * invalidated one. Each failure is logged, reported through onInterstitialFailedToDisplay, and
     * nothing is shown.
     */
    private void showInterstitialAd() {
        if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
            var message = "show ad failed, interstitial is not ready";
            LogUtil.error(TAG, message);
            listener.onInterstitialFailedToDisplay(new AdException("Third Party SDK", message));
            return;
        }

        if (interstitialAd.isAdInvalidated()) {
            var message = "show ad failed, interstitial is invalidated";
            LogUtil.error(TAG, message);
            listener.onInterstitialFailedToDisplay(new AdException("Third Party SDK", message));
            return;
        }

        interstitialAd.show();
    }

    private void showRewardedVideoAd() {
        if (rewardedVideoAd == null || !rewardedVideoAd.isAdLoaded()) {
            var message = "show ad failed, rewarded ad is not ready";
            LogUtil.error(TAG, message);
            listener.onInterstitialFailedToDisplay(new AdException("Third Party SDK", message));
            return;
        }

        if (rewardedVideoAd.isAdInvalidated()) {
            var message = "show ad failed, rewarded ad is invalidated";
            LogUtil.error(TAG, message);
            listener.onInterstitialFailedToDisplay(new AdException("Third Party SDK", message));
            return;
        }

        rewardedVideoAd.show();
    }

    @Override
    public void destroy() {
        // The listener is dropped before the ads are torn down, so SDK callbacks arriving during
        // teardown are ignored; the ad fields themselves keep their destroyed objects.
        listener = null;

        if (interstitialAd != null)
            interstitialAd.destroy();

        if (rewardedVideoAd != null)
            rewardedVideoAd.destroy();

        bidResponse = null;
    }

    @Override
    public void loadAd(AdUnitConfiguration adUnitConfiguration, BidResponse bidResponse) {
        Bid winningBid = bidResponse.getWinningBid();
        // With no winning bid, load failure is reported and nothing is loaded; any earlier
        // bidResponse stays stored.
        if (winningBid == null) {
            listener.onInterstitialFailedToLoad(new AdException(AdException.SERVER_ERROR, "winningBid is null"));
            return;
        }

        String placementId;
        // adm must be a JSON object with a string "placement_id". For example,
        // {"placement_id":"123_456"} yields "123_456". Invalid JSON or a missing key is reported
        // as a malformed adm and the load stops.
        try {
            JSONObject adm = new JSONObject(winningBid.getAdm());
            placementId = adm.getString("placement_id");
        } catch (Exception exception) {
            LogUtil.error(TAG, "message: " + exception.getMessage());
            listener.onInterstitialFailedToLoad(new AdException(AdException.SERVER_ERROR, "adm is malformed, bidder: AudienceNetwork"));
            return;
        }

        // The whole adm string, not just the placement id, goes to the SDK as the bid.
        isRewarded = adUnitConfiguration.isRewarded();
        if (isRewarded)
            loadRewardedVideoAd(weakContext.get(), placementId, winningBid.getAdm());
        else
            loadInterstitialAd(weakContext.get(), placementId, winningBid.getAdm());

        // Stored only after a load starts, so the early failure returns above leave the previous
        // response untouched.
        this.bidResponse = bidResponse;
    }

    @Override
    public void onAdClicked(Ad ad) {
        LogUtil.debug(TAG, "onAdClicked");

        if (listener != null) {
            listener.onInterstitialClicked();
        }

        // The click URL comes from the winning bid's prebid extension; a blank URL fires no
        // tracking.
        Bid winningBid = bidResponse.getWinningBid();
        if (winningBid != null) {
            String clickUrl = winningBid.getPrebid().getClickEventUrl();
            if (org.prebid.mobile.rendering.utils.helpers.Utils.isNotBlank(clickUrl)) {
                LogUtil.debug(TAG, "Ad click fired");
                TrackingManager.getInstance().fireEventTrackingURL(clickUrl);
            }
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        LogUtil.debug(TAG, "onAdLoaded");

        if (listener != null)
            listener.onInterstitialReadyForDisplay();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        LogUtil.debug(TAG, "onError");

        if (listener != null) {
            listener.onInterstitialFailedToLoad(new AdException("Third Party SDK", adError.getErrorMessage()));
        }
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        LogUtil.debug(TAG, "onInterstitialDismissed");

        if (listener != null)
            listener.onInterstitialClosed();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        LogUtil.debug(TAG, "onInterstitialDisplayed");

        if (listener != null)
            listener.onInterstitialDisplayed();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        LogUtil.debug(TAG, "Impression fired");
        // The impression URL is fired at most once per callback, then the winning bid's generated
        // id is recorded as displayed on the response.
        String impressionUrl = bidResponse.getImpressionEventUrl();
        if (impressionUrl != null && !impressionUrl.isEmpty()) {
            ServerConnection.fireImpWithRetry(impressionUrl);
        }

        if (bidResponse != null && bidResponse.getWinningBid() != null) {
            bidResponse.addDisplayedBidId(bidResponse.getWinningBid().getGeneratedBidId());
        }

        if (listener != null) {
            // Rewarded ads report displayed just before the impression, giving the listener the
            // same order that interstitials get from onInterstitialDisplayed.
            if (isRewarded) {
                listener.onInterstitialDisplayed();
            }
            listener.onInterstitialImpression();
        }
    }

    @Override
    public void onRewardedVideoClosed() {
        LogUtil.debug(TAG, "onRewardedVideoClosed");

        if (listener != null)
            listener.onInterstitialClosed();
    }

    @Override
    public void onRewardedVideoCompleted() {
        LogUtil.debug(TAG, "onRewardedVideoCompleted");

        if (listener != null) {
            // The reward is reported on video completion, independently of the later close
            // callback.
            listener.onUserEarnedReward();
        }
    }

    @Override
    public void show() {
        // The win notice is sent before the readiness checks, so it goes out even when showing
        // then fails.
        fireWin();

        if (isRewarded)
            showRewardedVideoAd();
        else
            showInterstitialAd();
    }
}
