/*
 * Tests AdChainInterstitialController, which splits one bid response into its winning bids and
 * shows the loaded ones in turn. The setup proxy logs each listener callback under a short name in
 * events. load() calls loadAd and runs the main looper, while shown() and close() act on the
 * latest dialog. The cases cover price order, skipped failures, failing when none load, the delay
 * of Displayed when an ad cannot show, and bad input.
 */
package org.prebid.mobile.rendering.bidding.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.prebid.mobile.rendering.bidding.display.PrebidJson.bid;
import static org.prebid.mobile.rendering.bidding.display.PrebidJson.response;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdChainInterstitialControllerTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Shared by every test; one test marks its reward manager as already rewarded.
     */
    private final AdUnitConfiguration config = new AdUnitConfiguration();
    private Activity activity;
    private AdChainInterstitialController chain;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records each listener call without its "onInterstitial" prefix.
        InterstitialControllerListener listener = (InterstitialControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{InterstitialControllerListener.class},
                (proxy, method, args) -> {
                    events.add(method.getName().replace("onInterstitial", ""));
                    return null;
                });
        chain = new AdChainInterstitialController(activity, listener);
    }

    private void load(BidResponse response) {
        chain.loadAd(config, response);
        // Loading finishes on the main looper, so events are read only after this.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The creative showing this adm in the top dialog, or fails. */
    private static View shown(String adm) {
        ArrayList<View> found = new ArrayList<>();
        // The creative is found by its text, which is the adm, and exactly one view must match.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, adm, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static void close() {
        // Throws if the top dialog has no view with the platform close-button id.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.closeButton).performClick();
    }

    @Test
    public void showsEachWinningBidInTurnOverOneBackgroundDialog() {
        // Bid b at 2.0 outranks a at 1.0, so ad B is expected first.
        BidResponse response = response(bid("a", 1.0, "ad A"), bid("b", 2.0, "ad B"));
        load(response);
        assertEquals(List.of("ReadyForDisplay"), events);

        chain.show();
        // The first dialog shown is a background that must stay up between ads and go away after
        // the last one.
        Dialog background = ShadowDialog.getShownDialogs().get(0);
        shown("ad B").performClick();
        close();
        assertTrue(background.isShowing());
        shown("ad A");
        close();

        assertFalse(background.isShowing());
        // Clicked comes before Displayed, so Displayed is reported only after the click on B.
        // onUserEarnedReward keeps its name because only "onInterstitial" is stripped.
        assertEquals(List.of("ReadyForDisplay", "Clicked", "Displayed", "Impression", "Closed", "onUserEarnedReward"), events);
        // Both bid ids end up marked as displayed on the original response.
        assertEquals(Set.of("a", "b"), response.getDisplayedBidIds());
    }

    @Test
    public void adsThatFailToLoadAreSkipped() {
        // The null adm makes b fail, so only ad A is shown, yet ReadyForDisplay is still reported
        // once.
        load(response(bid("a", 1.0, "ad A"), bid("b", 2.0, null)));
        assertEquals(List.of("ReadyForDisplay"), events);

        chain.show();
        shown("ad A");
        close();
        assertEquals(List.of("ReadyForDisplay", "Displayed", "Impression", "Closed", "onUserEarnedReward"), events);
    }

    @Test
    public void aSplitBidWithoutWinningBidCountsAsFailedToLoad() {
        BidResponse loaded = response(bid("a", 1.0, "ad A"));
        // The overridden split yields one part with no winning bid; that part should count as a
        // failed load while the loaded part still gives ReadyForDisplay.
        load(new BidResponse("{}") {
            @Override
            public List<BidResponse> splitByWinningBids() {
                return List.of(loaded, new BidResponse("{}"));
            }
        });
        assertEquals(List.of("ReadyForDisplay"), events);
    }

    @Test
    public void failsToLoadWhenEveryAdFails() {
        // Both a null and an empty adm fail, so FailedToLoad replaces ReadyForDisplay.
        load(response(bid("a", 1.0, null), bid("b", 2.0, "")));
        assertEquals(List.of("FailedToLoad"), events);
    }

    @Test
    public void displayedWaitsForTheAdsThatFailToDisplay() {
        // Because the user is already rewarded, no onUserEarnedReward is expected at the end.
        config.getRewardManager().setUserRewardedAlready(true);
        load(response(bid("a", 1.0, "ad A"), bid("b", 2.0, "ad B")));
        chain.show();
        shown("ad B");
        // Displayed is held back while ad B is on screen.
        assertEquals(List.of("ReadyForDisplay"), events);

        // With the activity finished, ad A is expected to fail to display, and Displayed,
        // Impression and Closed then all arrive after this close.
        activity.finish();
        close();
        assertEquals(List.of("ReadyForDisplay", "Displayed", "Impression", "Closed"), events);
    }

    @Test
    public void nullOrUnparsableResponseFailsToLoad() {
        // A null response and a non-JSON body each give one FailedToLoad.
        load(null);
        load(new BidResponse("<html>"));
        assertEquals(List.of("FailedToLoad", "FailedToLoad"), events);
    }

    @Test
    public void showWithNothingLoadedFailsToDisplay() {
        // This bid has no ext block, and the load is expected to fail; show then reports
        // FailedToDisplay.
        load(new BidResponse("{\"seatbid\":[{\"bid\":[{\"id\":\"a\",\"price\":1,\"adm\":\"ad A\"}]}]}"));
        chain.show();
        assertEquals(List.of("FailedToLoad", "FailedToDisplay"), events);
    }
}
