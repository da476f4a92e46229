/*
 * Host activity that shows NativeAppOpen.currentAdView in a full-screen, non-cancelable dialog
 * with the system bars hidden. On creation it builds the dialog, registers itself and the dialog
 * in NativeAppOpen's shared fields, reports the displayed event to Unity and starts the
 * close-button logic. Dismissing the dialog finishes the activity, and destroying the activity
 * detaches the view and clears the shared fields.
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

public class NativeAppOpenActivity extends Activity {

    private Dialog adDialog = null;

    /**
     * Hides the status and navigation bars; a swipe brings them back briefly. On API 28 and later,
     * content also extends into short-edge display cutouts.
     */
    private void setupFullScreen(Window window) {
        if (window == null) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
    }

    private void showAOADialog() {
        // Without a prepared ad view there is nothing to show, so the activity finishes at once.
        if (NativeAppOpen.currentAdView == null) {
            finish();
            return;
        }
        this.adDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Not cancelable, so the back key cannot dismiss the dialog; it closes through closeAds or
        // activity teardown.
        this.adDialog.setCancelable(false);

        Window window = this.adDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setupFullScreen(window);
        }

        ViewGroup.LayoutParams adViewParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        NativeAppOpen.currentAdView.setLayoutParams(adViewParams);
        this.adDialog.setContentView(NativeAppOpen.currentAdView);

        // Clears the references and finishes the activity unless it is already finishing, so the
        // dialog and the activity close together.
        this.adDialog.setOnDismissListener(d -> {
            this.adDialog = null;
            NativeAppOpen.currentActivity = null;
            if (!isDestroyed() && !isFinishing()) {
                finish();
            }
        });

        // Full-screen mode is applied again after show, once the dialog window has been displayed.
        this.adDialog.show();
        if (window != null) {
            setupFullScreen(window);
        }

        // Registered only after the dialog is shown, so closeAds can dismiss it and finish this
        // activity.
        NativeAppOpen.currentActivity = this;
        NativeAppOpen.currentDialog = this.adDialog;
        NativeAdsManager.SendToUnity(NativeAppOpen.CB_AOA_DISPLAYED, NativeAppOpen.currentAdUnitId);
        NativeAppOpen.setupCloseButton(this, NativeAppOpen.currentAdView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        showAOADialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the activity is destroyed while the dialog is still up, the shared view is detached
        // and the dialog is dismissed here.
        if (this.adDialog != null && this.adDialog.isShowing()) {
            if (NativeAppOpen.currentAdView != null && NativeAppOpen.currentAdView.getParent() != null) {
                ((ViewGroup) NativeAppOpen.currentAdView.getParent()).removeView(NativeAppOpen.currentAdView);
            }
            this.adDialog.dismiss();
            this.adDialog = null;
        }
        NativeAppOpen.currentActivity = null;
        NativeAppOpen.currentDialog = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The bars can reappear after a swipe or a focus change, so regaining focus hides them
        // again on both the activity window and the dialog window.
        if (hasFocus) {
            setupFullScreen(getWindow());
            if (this.adDialog != null && this.adDialog.getWindow() != null) {
                setupFullScreen(this.adDialog.getWindow());
            }
        }
    }
}
