/*
 * Checks the activity-hosted formats end to end: full screen, app open, reward and inter. In each
 * test a queued ad is loaded and shown through NativeAdsManager, and started() returns the
 * launched activity. Buttons on the bound view are then clicked and the exact Unity event sequence
 * is compared. A finishing activity after the close click shows that the close path reached it.
 */
package com.lanralor.joyboynative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import java.util.List;

public class FullScreenFormatsTest extends UnityTestBase {

    @Test
    public void fullScreenUsesTheRegisteredEventNames() {
        NativeFullScreen.RegisterCallBack("FsFailed", "FsLoaded", "FsOpened", "FsClosed",
                "FsClicked", "FsPaid");
        try {
            queue("fs", "Full");
            NativeAdsManager.LoadNativeFullScreen("fs");
            idle();
            NativeAdsManager.ShowNativeFullScreen("fs", 0);
            Activity shown = started(NativeFullScreenActivity.class);
            View ad = NativeFullScreen.currentAdView;
            click(ad, R.id.btn_cta);
            click(ad, R.id.btn_close);
            assertTrue(shown.isFinishing());
            assertEquals(List.of("FsLoaded fs", "FsOpened fs", "FsPaid " + paid("fs"),
                    "FsClicked fs", "FsClosed fs"), events());
        } finally {
            NativeFullScreen.RegisterCallBack(NativeFullScreen.CB_FULLSCREEN_LOAD_FAILED,
                    NativeFullScreen.CB_FULLSCREEN_LOAD_SUCCESS, NativeFullScreen.CB_FULLSCREEN_DISPLAYED,
                    NativeFullScreen.CB_FULLSCREEN_HIDDEN, NativeFullScreen.CB_FULLSCREEN_CLICKED,
                    NativeFullScreen.CB_FULLSCREEN_REVENUE);
        }
    }

    @Test
    public void appOpenShowsCloseAfterTheCountdown() {
        queue("aoa", "Open");
        NativeAdsManager.LoadNativeAppOpen("aoa");
        idle();
        assertTrue(NativeAdsManager.IsNativeAppOpenReady("aoa"));
        NativeAdsManager.ShowNativeAppOpen("aoa", 3);
        Activity shown = started(NativeAppOpenActivity.class);
        View ad = NativeAppOpen.currentAdView;
        assertEquals(View.GONE, visibility(ad, R.id.btn_close));
        idleFor(3);
        assertEquals(View.VISIBLE, visibility(ad, R.id.btn_close));
        click(ad, R.id.btn_close);
        assertTrue(shown.isFinishing());
        assertFalse(NativeAdsManager.IsNativeAppOpenReady("aoa"));
        assertEquals(List.of("OnAppOpenLoadSuccess aoa", "OnAppOpenDisplayedEvent aoa",
                "OnAdAppOpenPaidEvent " + paid("aoa"), "OnAppOpenHiddenEvent aoa"), events());
    }

    @Test
    public void storeButtonClicksTheAdAndShowsCloseAtOnce() {
        queue("store", "Store");
        NativeAdsManager.LoadNativeAppOpen("store");
        idle();
        NativeAdsManager.ShowNativeAppOpen("store", 30, 1);
        started(NativeAppOpenActivity.class);
        View ad = NativeAppOpen.currentAdView;
        assertEquals(View.GONE, visibility(ad, R.id.btn_close));
        click(ad, R.id.btn_open_store);
        assertEquals(View.VISIBLE, visibility(ad, R.id.btn_close));
        assertEquals(View.GONE, visibility(ad, R.id.btn_open_store));
        click(ad, R.id.btn_close);
        assertEquals(List.of("OnAppOpenLoadSuccess store", "OnAppOpenDisplayedEvent store",
                "OnAdAppOpenPaidEvent " + paid("store"), "OnAppOpenClickedEvent store",
                "OnAppOpenHiddenEvent store"), events());
    }

    @Test
    public void showWithoutReadyAdReportsDisplayFailure() {
        NativeAdsManager.ShowNativeAppOpen("none", 5);
        assertEquals(List.of("OnAppOpenAdFailedToDisplayEvent none"), events());
    }

    @Test
    public void rewardIsSentWhenTheCountdownEnds() {
        queue("rew", "Reward");
        NativeAdsManager.LoadNativeReward("rew");
        idle();
        NativeAdsManager.ShowNativeReward("rew", 2);
        started(NativeRewardActivity.class);
        View ad = NativeReward.currentAdView;
        idleFor(2);
        click(ad, R.id.btn_close);
        assertEquals(List.of("OnRewardLoadSuccess rew", "OnRewardDisplayedEvent rew",
                "OnAdRewardPaidEvent " + paid("rew"), "OnRewardReceivedEvent rew",
                "OnRewardHiddenEvent rew"), events());
    }

    @Test
    public void rewardIsSentOncePerShow() {
        queue("once", "Reward");
        NativeAdsManager.LoadNativeReward("once");
        idle();
        NativeAdsManager.ShowNativeReward("once", 5, 1);
        started(NativeRewardActivity.class);
        View ad = NativeReward.currentAdView;
        click(ad, R.id.btn_open_store);
        click(ad, R.id.btn_open_store);
        idleFor(5);
        click(ad, R.id.btn_close);
        assertEquals(1, events().stream().filter(e -> e.startsWith("OnRewardReceivedEvent")).count());
    }

    @Test
    public void secondLoadWhileLoadingIsDropped() {
        queue("dup", "One");
        queue("dup", "Two");
        NativeAdsManager.LoadNativeReward("dup");
        NativeAdsManager.LoadNativeReward("dup");
        idle();
        assertEquals(List.of("OnRewardLoadSuccess dup"), events());
    }

    @Test
    public void interShowsAndClosesWithEitherLayout() {
        for (int layout = 0; layout <= 1; layout++) {
            String unit = "inter" + layout;
            queue(unit, "Inter");
            NativeAdsManager.LoadNativeInter(unit);
            idle();
            assertTrue(NativeAdsManager.IsNativeInterReady(unit));
            NativeAdsManager.ShowNativeInter(unit, 0, layout);
            Activity shown = started(NativeInterActivity.class);
            View ad = NativeInter.currentAdView;
            assertEquals(layout == 1, ad.findViewById(R.id.btn_open_store) != null);
            click(ad, R.id.btn_cta);
            click(ad, R.id.btn_close);
            assertTrue(shown.isFinishing());
            assertEquals(List.of("OnInterLoadSuccess " + unit, "OnInterDisplayedEvent " + unit,
                    "OnAdInterPaidEvent " + paid(unit), "OnInterClickedEvent " + unit,
                    "OnInterHiddenEvent " + unit), events());
            com.unity3d.player.UnityPlayer.clearMessages();
        }
    }
}
