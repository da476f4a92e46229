/*
 * Drives the banner and collapse formats through NativeAdsManager's entry points and checks the
 * Unity events they send. Each test queues named ads for a unit with the base class helpers. It
 * then runs pending work with idle, or advances time in seconds with idleFor. Finally it compares
 * events() with an exact list wherever the order matters.
 */
package com.lanralor.joyboynative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

public class BannerCollapseTest extends UnityTestBase {

    /**
     * Reads the headline text view, which tells which queued ad is on screen.
     */
    static String headline(View root) {
        return ((TextView) root.findViewById(R.id.tv_appname)).getText().toString();
    }

    @Test
    public void bannerLoadsShowsHidesAndDestroys() {
        queue("ban", "Banner ad");
        NativeAdsManager.LoadNativeBanner("ban");
        idle();
        assertTrue(NativeAdsManager.IsNativeBannerReady("ban"));
        NativeAdsManager.ShowNativeBanner("ban", 0);
        idle();
        assertTrue(NativeBanner.popupWindow.isShowing());
        assertEquals("Banner ad", headline(NativeBanner.popupWindow.getContentView()));
        NativeAdsManager.HideNativeBanner("ban");
        idle();
        assertNull(NativeBanner.popupWindow);
        NativeAdsManager.DestroyNativeBanner("ban");
        assertFalse(NativeAdsManager.IsNativeBannerReady("ban"));
        assertEquals(List.of("OnBannerLoadSuccess ban", "OnBannerDisplayedEvent ban",
                "OnAdBannerPaidEvent " + paid("ban"), "OnBannerHiddenEvent ban"), events());
    }

    @Test
    public void bannerLoadWithoutFillReportsFailure() {
        NativeAdsManager.LoadNativeBanner("empty");
        idle();
        assertFalse(NativeAdsManager.IsNativeBannerReady("empty"));
        assertEquals(List.of("OnBannerLoadFailed empty"), events());
    }

    @Test
    public void bannerRefreshSwapsTheNewAdIntoThePopup() {
        queue("refresh", "First");
        queue("refresh", "Second");
        NativeAdsManager.LoadNativeBanner("refresh");
        idle();
        NativeAdsManager.ShowNativeBanner("refresh", 30);
        idle();
        idleFor(30);
        assertEquals(2, events().stream().filter(e -> e.startsWith("OnBannerLoadSuccess")).count());
        assertEquals("Second", headline(NativeBanner.popupWindow.getContentView()));
    }

    @Test
    public void bannerOnScreenStaysLiveWhileItsRefreshFails() {
        queue("live", "Live");
        NativeAdsManager.LoadNativeBanner("live");
        idle();
        NativeAdsManager.ShowNativeBanner("live", 30);
        idle();
        idleFor(30);
        click(NativeBanner.popupWindow.getContentView(), R.id.btn_cta);
        assertTrue(NativeAdsManager.IsNativeBannerReady("live"));
        assertTrue(events().contains("OnBannerLoadFailed live"));
        assertTrue(events().contains("OnBannerClickedEvent live"));
    }

    @Test
    public void collapseCountsDownClosesAndReloads() {
        queue("col", "One");
        queue("col", "Two");
        NativeAdsManager.LoadNativeCollapse("col");
        idle();
        NativeAdsManager.ShowNativeCollapse("col", 3);
        idle();
        View ad = NativeCollapse.currentAdView;
        assertEquals(View.GONE, visibility(ad, R.id.btn_close));
        idleFor(3);
        assertEquals(View.VISIBLE, visibility(ad, R.id.btn_close));
        click(ad, R.id.btn_close);
        assertFalse(NativeCollapse.isAttached);
        assertEquals(List.of("OnCollapseLoadSuccess col", "OnCollapseDisplayedEvent col",
                "OnAdCollapsePaidEvent " + paid("col"), "OnCollapseHiddenEvent col",
                "OnCollapseLoadSuccess col"), events());
        assertTrue(NativeAdsManager.IsNativeCollapseReady("col"));
    }

    @Test
    public void collapseShownTwiceFromTheGameThreadIsRefusedOnceAndClosesFully() throws Exception {
        queue("twice", "One");
        NativeAdsManager.LoadNativeCollapse("twice");
        idle();
        Thread game = new Thread(() -> {
            NativeAdsManager.ShowNativeCollapse("twice", 0);
            NativeAdsManager.ShowNativeCollapse("twice", 0);
        });
        game.start();
        game.join();
        idle();
        NativeAdsManager.HideNativeCollapse("twice");
        idle();
        assertFalse(NativeCollapse.isAttached);
        assertEquals(List.of("OnCollapseLoadSuccess twice", "OnCollapseDisplayedEvent twice",
                "OnCollapseAdFailedToDisplayEvent twice", "OnAdCollapsePaidEvent " + paid("twice"),
                "OnCollapseHiddenEvent twice",
                "OnCollapseLoadFailed twice"), events());
    }

    @Test
    public void collapseReloadLandingWhileShownLeavesTheShownAdLive() {
        queue("busy", "One");
        queue("busy", "Two");
        NativeAdsManager.LoadNativeCollapse("busy");
        idle();
        NativeAdsManager.LoadNativeCollapse("busy");
        NativeAdsManager.ShowNativeCollapse("busy", 0);
        idle();
        View ad = NativeCollapse.currentAdView;
        click(ad, R.id.btn_cta);
        assertEquals("One", headline(ad));
        assertTrue(events().contains("OnCollapseClickedEvent busy"));
    }

    @Test
    public void collapseRetriesAfter15ThenAfter30Seconds() {
        NativeAdsManager.LoadNativeCollapse("retry", 0);
        idle();
        idleFor(14);
        assertEquals(1, events().size());
        idleFor(1);
        assertEquals(2, events().size());
        idleFor(29);
        assertEquals(2, events().size());
        idleFor(1);
        assertEquals(List.of("OnCollapseLoadFailed retry", "OnCollapseLoadFailed retry",
                "OnCollapseLoadFailed retry"), events());
    }

    @Test
    public void clicksAndRevenueReachUnity() {
        queue("paid", "Paid ad");
        NativeAdsManager.LoadNativeCollapse("paid");
        idle();
        NativeAdsManager.ShowNativeCollapse("paid", 0);
        idle();
        click(NativeCollapse.currentAdView, R.id.btn_cta);
        click(NativeCollapse.currentAdView, R.id.media_view);
        NativeAdsManager.HideNativeCollapse("paid");
        idle();
        assertEquals(List.of("OnCollapseLoadSuccess paid", "OnCollapseDisplayedEvent paid",
                "OnAdCollapsePaidEvent " + paid("paid"), "OnCollapseClickedEvent paid",
                "OnCollapseClickedEvent paid", "OnCollapseHiddenEvent paid",
                "OnCollapseLoadFailed paid"), events());
    }
}
