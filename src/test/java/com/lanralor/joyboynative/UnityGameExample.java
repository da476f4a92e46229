/*
 * Runs one scripted session of the Unity game against the plug-in under Robolectric. It queues one
 * stub ad per format in AdLoader, loads all six through NativeAdsManager and prints whether each
 * is ready. It then shows and hides the two in-layout formats, and shows the four full-screen
 * formats one at a time, with playAndClose driving each started activity's dialog. Work the
 * plug-in posts to the main looper runs only when idle() is called, so each step is flushed before
 * its result is read.
 */
package com.lanralor.joyboynative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.NativeAd;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Unity game's part: sets up the plug-in, loads and shows every format through
 * NativeAdsManager (closing the full-screen ones with their close button) and prints each event
 * that reached Unity. Run with: mvn -B -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    /**
     * Host activity; its shadow records the intents the plug-in starts, which playAndClose reads
     * in order.
     */
    private Activity game;

    @Test
    public void playTheGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdsManager.SetUp(game, "AdsManager", "OnSetUp");

        // The ad server's part: one ad per format, each with its own paid value in micros.
        String[] units = {"banner", "collapse", "fullscreen", "appopen", "inter", "reward"};
        for (int i = 0; i < units.length; i++) {
            // The paid value grows with the index, so each unit's events can be told apart:
            // "banner" at index 0 gets 1000 and "reward" at index 5 gets 6000.
            AdLoader.queueAd(units[i], new NativeAd("Game " + units[i], "Play now", "Install",
                    new ColorDrawable(Color.GREEN), new MediaContent(new ColorDrawable(Color.BLUE)),
                    1000L * (i + 1)));
        }
        NativeAdsManager.LoadNativeBanner("banner");
        NativeAdsManager.LoadNativeCollapse("collapse");
        NativeAdsManager.LoadNativeFullScreen("fullscreen");
        NativeAdsManager.LoadNativeAppOpen("appopen");
        NativeAdsManager.LoadNativeInter("inter");
        NativeAdsManager.LoadNativeReward("reward");
        // The loads finish only when the looper runs their callbacks, so readiness is read after
        // this.
        idle();
        System.out.println("Ready: banner=" + NativeAdsManager.IsNativeBannerReady("banner")
                + " collapse=" + NativeAdsManager.IsNativeCollapseReady("collapse")
                + " fullscreen=" + NativeAdsManager.IsNativeFullScreenReady("fullscreen")
                + " appopen=" + NativeAdsManager.IsNativeAppOpenReady("appopen")
                + " inter=" + NativeAdsManager.IsNativeInterReady("inter")
                + " reward=" + NativeAdsManager.IsNativeRewardReady("reward"));

        NativeAdsManager.ShowNativeBanner("banner", 0);
        idle();
        NativeAdsManager.HideNativeBanner("banner");
        NativeAdsManager.ShowNativeCollapse("collapse", 0);
        idle();
        NativeAdsManager.HideNativeCollapse("collapse");
        idle();

        // Each full-screen show must be followed by its own playAndClose before the next show,
        // because playAndClose takes the next started intent.
        NativeAdsManager.ShowNativeFullScreen("fullscreen", 0);
        playAndClose();
        NativeAdsManager.ShowNativeAppOpen("appopen", 0, 0);
        playAndClose();
        NativeAdsManager.ShowNativeInter("inter", 0, 1);
        playAndClose();
        NativeAdsManager.ShowNativeReward("reward", 0, 0);
        playAndClose();

        System.out.println("Events that reached Unity:");
        for (String[] m : UnityPlayer.getMessages()) {
            // m[1] is the method and m[2] the message, so the setup call prints as
            // AdsManager.OnSetUp(...).
            System.out.println("  " + m[0] + "." + m[1] + "(" + m[2] + ")");
        }
    }

    /** Android starts the ad activity; the player taps the ad, then its close button. */
    private void playAndClose() {
        // Robolectric only records the start request, so the activity is built from this intent
        // here and setup() runs its lifecycle.
        Intent intent = shadowOf(game).getNextStartedActivity();
        Robolectric.buildActivity(activityClass(intent), intent).setup();
        idle();
        // The CTA is clicked before close, so a click event is reported before the ad closes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cta).performClick();
        dialog.findViewById(R.id.btn_close).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // getComponent() is non-null only for an explicit intent.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idle() {
        // Runs the tasks that are due without advancing the clock, so delayed tasks stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
