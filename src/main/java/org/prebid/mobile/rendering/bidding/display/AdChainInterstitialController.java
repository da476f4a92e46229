/*
 * Loads and plays a chain of interstitial ads from one bid response, one ad per winning bid, and
 * reports them to a single InterstitialControllerListener as one ad. loadAd splits the response,
 * sends win notices and starts a wrapped InterstitialView per bid. Each view's
 * InterstitialViewListenerImpl updates shared counters, and the combined load, display and
 * impression callbacks fire only once those counters add up to the expected totals. show walks the
 * loaded views in order with one iterator, over a full-screen background dialog. It moves to the
 * next view on each close or display failure and carries the mute state from one ad to the next.
 */
package org.prebid.mobile.rendering.bidding.display;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.prebid.mobile.LogUtil;
import org.prebid.mobile.api.data.AdFormat;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.InterstitialView;
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.core.R;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.events.EventsNotifier;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialViewListener;
import org.prebid.mobile.rendering.interstitial.rewarded.Reward;
import org.prebid.mobile.rendering.models.AdDetails;
import org.prebid.mobile.rendering.models.openrtb.bidRequests.MobileSdkPassThrough;
import org.prebid.mobile.rendering.networking.WinNotifier;
import org.prebid.mobile.rendering.utils.helpers.Utils;

public class AdChainInterstitialController implements PrebidMobileInterstitialControllerInterface {

    private InterstitialControllerListener listener;

    private static final String TAG = "AdChainInterstitialController";

    /**
     * Held weakly and read only in loadAd, when each view is created.
     */
    private final WeakReference<Context> weakContext;
    private AdUnitConfiguration config;
    private BidResponse bidResponse;
    private Reward reward;
    private boolean currentMutedState = false;
    /**
     * Views whose creation and loadAd call did not throw, kept in bid order. show plays them in
     * this order, and destroy releases each one.
     */
    private final LinkedList<InterstitialViewWrapper> interstitialViews = new LinkedList<>();
    /**
     * Shared cursor for the playback sequence. show sets it, and showNext advances it, including
     * when called from listener callbacks.
     */
    private Iterator<InterstitialViewWrapper> viewIterator;

    private final Dialog backgroundDialog;

    private boolean isShowing = false;

    /**
     * Counters for the combined callbacks. totalAds is the number of split bids, and the two load
     * counters must add up to it. The display and impression counters are compared with
     * adLoadedCounter.
     */
    int totalAds = 0;
    int adLoadedCounter = 0;
    int adLoadFailedCounter = 0;
    int adDisplayedCounter = 0;
    int adDisplayFailedCounter = 0;
    int adCloseCounter = 0;
    int adImpressionCounter = 0;
    int currentAdIndex = 0;
    long adLoadStartTime = 0;

    public AdChainInterstitialController(Context context, InterstitialControllerListener listener) throws AdException {
        this.weakContext = new WeakReference<>(context);
        this.listener = listener;

        // Full-screen immersive dialog shown behind the ads for the whole sequence and dismissed
        // once the last view has played.
        backgroundDialog = new Dialog(context, R.style.FullScreenDialogTheme);
        Utils.applyFullscreenImmersiveMode(backgroundDialog.getWindow());
    }

    @Override
    public void loadAd(AdUnitConfiguration configuration, BidResponse response) {
        // Start time for the load durations reported from onAdLoaded. It is set before the null
        // check, so it is updated even for a rejected response.
        adLoadStartTime = System.currentTimeMillis();

        if (response == null || response.hasParseError()) {
            if (listener != null) {
                listener.onInterstitialFailedToLoad(new AdException(
                        "SDK internal error",
                        "Bid response is null or has an error"
                ));
            }
            return;
        }
        this.bidResponse = response;
        this.config = configuration;
        currentMutedState = configuration.isMuted();

        // Each split response carries one winning bid, so totalAds counts every ad attempt,
        // including ones that later fail.
        List<BidResponse> splitBids = response.splitByWinningBids();

        totalAds = splitBids.size();

        for (BidResponse splitBid : splitBids) {
            WinNotifier winNotifier = new WinNotifier();
            // A win notice is sent for each split bid before its view is built, including bids
            // skipped below because no winning bid was found.
            winNotifier.notifyWin(splitBid, () -> {
            });

            Bid winningBid = splitBid.getWinningBid();
            if (winningBid == null) {
                LogUtil.error(TAG, "loadAd: There was an error when splitting bid response by winning bids");
                // Counted as a load failure, so loaded plus failed still reaches totalAds.
                adLoadFailedCounter++;
                continue;
            }
            // Each ad gets its own clone of the configuration. This keeps bid-specific changes,
            // pass-through settings and the VAST or INTERSTITIAL format out of the caller's
            // configuration and the other ads.
            AdUnitConfiguration adUnitConfiguration = configuration.clone();
            adUnitConfiguration.modifyUsingBidResponse(splitBid);
            setRenderingControlSettings(adUnitConfiguration, splitBid);
            adUnitConfiguration.setAdFormat(
                    splitBid.isVideo() ? AdFormat.VAST : AdFormat.INTERSTITIAL
            );

            try {
                InterstitialViewWrapper interstitialView = new InterstitialViewWrapper(weakContext.get(), adUnitConfiguration);

                interstitialView.setInterstitialViewListener(new InterstitialViewListenerImpl(adUnitConfiguration, winningBid));
                interstitialView.loadAd(adUnitConfiguration, splitBid);
                interstitialViews.add(interstitialView);
            } catch (AdException exception) {
                LogUtil.error(TAG, "loadAd: Failed to create/load InterstitialView for winning bid: "
                        + winningBid.getGeneratedBidId()
                        + ", error: " + exception.getMessage());
                // A failure here only raises the counter. The combined load callback is checked
                // from the view listener events, not here.
                adLoadFailedCounter++;
            }
        }

        // Reported only when no view was created at all. Otherwise the outcome waits for the
        // per-view load callbacks.
        if (interstitialViews.isEmpty() && listener != null) {
            listener.onInterstitialFailedToLoad(new AdException(
                    "SDK internal error",
                    "No valid winning bids to load ad"
            ));
        }
    }

    @Override
    public void show() {
        if (isShowing) {
            LogUtil.debug(TAG, "show(): Ad is not yet ready for display!");
            return;
        }

        if (interstitialViews.isEmpty()) {
            LogUtil.error(TAG, "show: Failed. No ad is loaded to show.");
            if (listener != null) {
                listener.onInterstitialFailedToDisplay(new AdException(
                        "SDK internal error",
                        "No ad is loaded to show"
                ));
            }
            return;
        }

        // Playback starts from a fresh iterator over the loaded list.
        isShowing = true;
        viewIterator = interstitialViews.iterator();
        showNext(viewIterator);
    }

    /**
     * Skips views that have not loaded by recursing to the next one. For the view it shows, it
     * applies the mute state carried over from the previous ad, the loaded count and a 1-based
     * position; for example, the second played ad of 3 loaded gets adIndex 2 and totalLoadedAds 3.
     * When the iterator is exhausted, it dismisses the background and reports the end of the
     * chain. It reports closed only if some ad was closed, and a reward unless the reward manager
     * says the user was already rewarded.
     */
    private void showNext(Iterator<InterstitialViewWrapper> iterator) {
        if (iterator.hasNext()) {
            InterstitialViewWrapper interstitialViewWrapper = iterator.next();

            if (interstitialViewWrapper.isAdLoaded()) {
                if (!backgroundDialog.isShowing()) {
                    backgroundDialog.show();
                }

                interstitialViewWrapper.config.setIsMuted(currentMutedState);
                interstitialViewWrapper.config.totalLoadedAds = adLoadedCounter;
                interstitialViewWrapper.config.adIndex = ++currentAdIndex;

                interstitialViewWrapper.show();
            } else {
                showNext(iterator);
            }

        } else {
            if (backgroundDialog.isShowing()) {
                backgroundDialog.dismiss();
            }

            if (listener != null) {
                if (adCloseCounter > 0) {
                    listener.onInterstitialClosed();
                }
                if (config != null && !config.getRewardManager().getUserRewardedAlready()) {
                    listener.onUserEarnedReward();
                }
            }
        }
    }

    @Override
    public void destroy() {
        if (backgroundDialog.isShowing()) {
            backgroundDialog.dismiss();
        }

        for (InterstitialViewWrapper interstitialViewWrapper : interstitialViews) {
            interstitialViewWrapper.destroy();
        }
        interstitialViews.clear();
        // With the listener cleared, later callbacks from views still in flight are ignored,
        // because every listener call in this class is guarded by a null check.
        listener = null;
    }

    public Reward getReward() {
        return reward;
    }

    private void setRenderingControlSettings(AdUnitConfiguration adUnitConfiguration, BidResponse bidResponse) {
        // Applies this split bid's pass-through rendering settings, if any, to that ad's own
        // configuration.
        MobileSdkPassThrough mapper = bidResponse.getMobileSdkPassThrough();
        if (mapper != null) {
            mapper.modifyAdUnitConfiguration(adUnitConfiguration);
        }
    }

    /**
     * Carries the per-ad configuration so showNext can set mute, count and index just before
     * display. It also forwards each touch event to a touch-detection utility before normal
     * dispatch.
     */
    private class InterstitialViewWrapper extends InterstitialView {
        AdUnitConfiguration config;

        public InterstitialViewWrapper(Context context, AdUnitConfiguration config) throws AdException {
            super(context);
            this.config = config;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            DetectTouchUtils.viewOnTouch("org.prebid", this, ev);
            return super.dispatchTouchEvent(ev);
        }
    }

    private class InterstitialViewListenerImpl implements InterstitialViewListener {
        /**
         * Explicit handle on the controller, used to write the carried mute state and to read the
         * shared bid response.
         */
        AdChainInterstitialController parent = AdChainInterstitialController.this;

        AdUnitConfiguration config;
        Bid winningBid;

        public InterstitialViewListenerImpl(AdUnitConfiguration config, Bid winningBid) {
            this.config = config;
            this.winningBid = winningBid;
        }

        /**
         * Fires once displays plus display failures reach the loaded count. For example, with 3
         * loaded ads, 2 displayed and 1 failed make 3, so onInterstitialDisplayed fires. With 0
         * displayed and 3 failed, it reports that all ads failed to display.
         */
        private void fireOrIgnoreAdDisplayCallback() {
            if (listener == null) {
                return;
            }

            int completedAdDisplayAttempts = adDisplayedCounter + adDisplayFailedCounter;
            if (completedAdDisplayAttempts != adLoadedCounter) {
                return;
            }

            if (adDisplayedCounter > 0) {
                listener.onInterstitialDisplayed();
            } else {
                listener.onInterstitialFailedToDisplay(new AdException(
                        "SDK internal error",
                        "All ads failed to display"
                ));
            }
        }

        /**
         * Display failures count in place of impressions that will never come, so the check
         * completes when impressions plus failures equal the loaded count. If there were no
         * impressions, nothing is reported.
         */
        private void fireOrIgnoreAdImpressionCallback() {
            if (listener == null) {
                return;
            }

            int completedAdImpressionAttempts = adImpressionCounter + adDisplayFailedCounter;
            if (completedAdImpressionAttempts != adLoadedCounter) {
                return;
            }

            if (adImpressionCounter > 0) {
                listener.onInterstitialImpression();
            }
        }

        /**
         * Compares with totalAds, which includes bids that failed inside loadAd. With 3 ads where
         * 1 failed at creation, the second onAdLoaded makes 2 plus 1 equal 3, and readiness is
         * reported.
         */
        private void fireOrIgnoreAdLoadCallback() {
            if (listener == null) {
                return;
            }

            int completedAdLoadAttempts = adLoadedCounter + adLoadFailedCounter;
            if (completedAdLoadAttempts != totalAds) {
                return;
            }

            if (adLoadedCounter > 0) {
                listener.onInterstitialReadyForDisplay();
            } else {
                listener.onInterstitialFailedToLoad(new AdException(
                        "SDK internal error",
                        "All ads failed to load"
                ));
            }
        }

        @Override
        public void onAdClickThroughClosed(InterstitialView view) {
        }

        @Override
        public void onAdClicked(InterstitialView view) {
            LogUtil.debug(TAG, "onAdClicked");
            if (listener != null) {
                listener.onInterstitialClicked();
            }
        }

        @Override
        public void onAdClosed(InterstitialView view) {
            LogUtil.debug(TAG, "onAdClosed");

            adCloseCounter++;

            if (config != null) {
                // The mute setting the user left on this ad becomes the starting state for the
                // next ad in showNext.
                parent.currentMutedState = config.isMuted();
            }

            // Closing an ad moves the chain to the next loaded view, or ends it.
            showNext(viewIterator);
        }

        @Override
        public void onAdCompleted(InterstitialView view) {

        }

        @Override
        public void onAdDisplayFailed(InterstitialView view, AdException exception) {
            LogUtil.debug(TAG, "onAdDisplayFailed");
            adDisplayFailedCounter++;
            fireOrIgnoreAdDisplayCallback();
            fireOrIgnoreAdImpressionCallback();
            // A failed display also moves the chain forward, so one broken ad does not stop the
            // rest.
            showNext(viewIterator);
        }

        @Override
        public void onAdDisplayed(InterstitialView view) {
            LogUtil.debug(TAG, "onAdDisplayed");
            adDisplayedCounter++;
            fireOrIgnoreAdDisplayCallback();
        }

        @Override
        public void onAdFailed(InterstitialView view, AdException exception) {
            LogUtil.debug(TAG, "onAdFailed");
            adLoadFailedCounter++;
            fireOrIgnoreAdLoadCallback();
        }

        @Override
        public void onAdImpression(InterstitialView view) {
            LogUtil.debug(TAG, "onAdImpression");

            if (parent.bidResponse != null) {
                // Records this bid as displayed on the original, unsplit response the controller
                // holds.
                parent.bidResponse.addDisplayedBidId(winningBid.getGeneratedBidId());
            }

            adImpressionCounter++;
            fireOrIgnoreAdImpressionCallback();
        }

        @Override
        public void onAdLoaded(final InterstitialView view, AdDetails adDetails) {
            LogUtil.debug(TAG, "onAdLoaded");
            adLoadedCounter++;
            fireOrIgnoreAdLoadCallback();

            // Track successful ad load
            if (adLoadStartTime > 0) {
                // Measured from the start of loadAd, not from this view's own load call, and sent
                // to this bid's ad-loaded event URL.
                long loadTimeMs = System.currentTimeMillis() - adLoadStartTime;
                LogUtil.info(TAG, "Ad loaded successfully for bid: " +
                    winningBid.getGeneratedBidId() + ". Time taken: " + loadTimeMs + " ms");
                String adLoadedEventUrl = winningBid.getPrebid().getAdLoadedEventUrl();
                EventsNotifier.notifyAdLoaded(adLoadedEventUrl, loadTimeMs);
            }
        }
    }
}
