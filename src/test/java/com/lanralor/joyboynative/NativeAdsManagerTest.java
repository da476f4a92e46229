/*
 * Checks NativeAdsManager's setup message and that every layout holds the view ids and types the
 * ad classes look up. A layout edit that drops or retypes one of them fails here instead of at
 * show time.
 */
package com.lanralor.joyboynative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;

import java.util.List;

public class NativeAdsManagerTest extends UnityTestBase {

    @Test
    public void setUpSendsSuccessToTheCallbackObject() {
        // After setup and init, the first Unity message goes to the named object, and the event is
        // the callback name followed by success.
        NativeAdsManager.SetUp(activity, "AdsObject", "OnSetUpDone");
        NativeAdsManager.InitAdmob();
        idle();
        assertEquals("AdsObject", com.unity3d.player.UnityPlayer.getMessages().get(0)[0]);
        assertEquals(List.of("OnSetUpDone success"), events());
    }

    @Test
    public void everyLayoutHoldsTheViewsItsClassLooksUp() {
        // Countdown layouts must also hold tv_countdown and store layouts btn_open_store; the
        // banner layout needs only the shared views.
        int[] countdown = {R.layout.native_ad_aoa, R.layout.native_ad_collapse,
                R.layout.native_ad_fullscreen, R.layout.native_ad_inter, R.layout.native_ad_reward};
        int[] store = {R.layout.native_ad_aoa_store_then_close,
                R.layout.native_ad_inter_store_then_close, R.layout.native_ad_reward_store_then_close};
        check(R.layout.native_ad_banner);
        for (int id : countdown) {
            View v = check(id);
            closeViews(v);
            assertTrue(v.findViewById(R.id.tv_countdown) instanceof TextView);
        }
        for (int id : store) {
            View v = check(id);
            closeViews(v);
            assertTrue(v.findViewById(R.id.btn_open_store) instanceof ImageButton);
        }
    }

    private View check(int layout) {
        View v = LayoutInflater.from(activity).inflate(layout, null);
        // These six views are shared by every layout and are checked by type, not only by
        // presence.
        assertTrue(v.findViewById(R.id.native_ad_view) instanceof NativeAdView);
        assertTrue(v.findViewById(R.id.media_view) instanceof MediaView);
        assertTrue(v.findViewById(R.id.tv_appname) instanceof TextView);
        assertTrue(v.findViewById(R.id.id_app_des) instanceof TextView);
        assertTrue(v.findViewById(R.id.iv_app_icon) instanceof ImageView);
        assertTrue(v.findViewById(R.id.btn_cta) instanceof Button);
        return v;
    }

    private static void closeViews(View v) {
        // Both the container and its parent must be FrameLayouts because SetPositionButtonClose
        // gives the container FrameLayout.LayoutParams.
        View container = v.findViewById(R.id.fl_close_container);
        assertTrue(container instanceof FrameLayout);
        assertTrue(container.getParent() instanceof FrameLayout);
        assertTrue(v.findViewById(R.id.btn_close) instanceof ImageButton);
    }
}
