/*
 * Hosts the inter ad view in a full-screen dialog that cannot be cancelled, on top of an activity
 * with a transparent background. onCreate builds and shows the dialog from
 * NativeInter.currentAdView, publishes itself and the dialog into NativeInter's static fields, and
 * then starts the close button. The dialog can end through NativeInter.closeAds, the dismiss
 * listener or onDestroy, and each of them clears those static fields. Full-screen settings are
 * applied again after show and whenever focus returns.
 */
package com.lanralor.joyboynative;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Hosts the inter ad in a full-screen dialog. The view comes from NativeInter.currentAdView,
 * which ShowAds set before starting this activity.
 */
public class NativeInterActivity extends Activity {

    /**
     * Null until showInterDialog runs, and again after a dismiss or onDestroy.
     */
    private Dialog adDialog = null;

    /**
     * Lets content draw behind the system bars, hides them, and lets a swipe show them for a
     * moment; a null window is ignored.
     */
    private void setupFullScreen(Window window) {
        if (window == null) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // The cutout mode field exists only from API 28, so older devices skip the short-edge
        // setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    private void showInterDialog() {
        // Nothing to show, e.g. the ad was already closed, so the activity ends at once.
        if (NativeInter.currentAdView == null) {
            finish();
            return;
        }
        adDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Back and outside touches cannot dismiss it; closing goes through the close button.
        adDialog.setCancelable(false);

        Window window = adDialog.getWindow();
        if (window != null) {
            // Black behind any part the ad view leaves uncovered, with no dim layer over the
            // activity underneath.
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Dialog windows otherwise wrap their content, so the size is forced to fill the
            // screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setupFullScreen(window);
        }

        // The view was inflated with no parent, so it needs its own params to fill the dialog.
        NativeInter.currentAdView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        adDialog.setContentView(NativeInter.currentAdView);

        adDialog.setOnDismissListener(d -> {
            // Clearing the references keeps closeAds and onDestroy from touching a dialog that is
            // already gone; finish runs unless the activity is already ending.
            adDialog = null;
            NativeInter.currentActivity = null;
            if (!isDestroyed() && !isFinishing()) {
                finish();
            }
        });

        adDialog.show();
        // Applied again after show, because the first call ran before the dialog window was on
        // screen.
        setupFullScreen(window);

        // Published only after show so closeAds dismisses this dialog and finishes this activity.
        NativeInter.currentActivity = this;
        NativeInter.currentDialog = adDialog;
        // The displayed event is sent only here, so no displayed event goes out when currentAdView
        // was null.
        NativeAdsManager.SendToUnity(NativeInter.CB_INTER_DISPLAYED, NativeInter.currentAdUnitId);
        // The close button is wired last, so its countdown starts only once the ad is visible.
        NativeInter.setupCloseButton(this, NativeInter.currentAdView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the activity's own window is transparent; the ad is drawn by the dialog on top of
        // it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        showInterDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs when the activity ends without closeAds: the view is detached and the dialog
        // dismissed so the dialog does not outlive its activity.
        if (adDialog != null && adDialog.isShowing()) {
            if (NativeInter.currentAdView != null && NativeInter.currentAdView.getParent() != null) {
                ((ViewGroup) NativeInter.currentAdView.getParent()).removeView(NativeInter.currentAdView);
            }
            adDialog.dismiss();
            adDialog = null;
        }
        // Cleared unconditionally, so a later closeAds finds no dialog or activity left to end.
        NativeInter.currentActivity = null;
        NativeInter.currentDialog = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the bars again after they were swiped in or focus returns.
        if (hasFocus) {
            setupFullScreen(getWindow());
            if (adDialog != null && adDialog.getWindow() != null) {
                setupFullScreen(adDialog.getWindow());
            }
        }
    }
}
