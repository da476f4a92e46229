/*
 * Hosts a rewarded native ad on screen as a full-screen, non-cancelable dialog whose content is
 * the ad view that NativeReward.ShowAds inflated and bound before starting this activity. Once the
 * dialog is shown, the activity stores itself and the dialog in NativeReward's static fields, so
 * NativeReward.closeAds can dismiss the dialog and finish the activity. It then sends the
 * displayed callback and hands the view to setupCloseButton. Dismissing the dialog finishes the
 * activity, and onDestroy clears the shared static references.
 */
package com.lanralor.joyboynative;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class NativeRewardActivity extends Activity {
    private Dialog adDialog = null;

    private void setupFullScreen() {
        Window window = getWindow();
        if (window == null) return;

        // Lets content draw behind the system bars, which are then hidden; a swipe only shows them
        // for a moment.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // Drawing into the display cutout area needs API 28 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }

    private void showRewardDialog() {
        // If no ad view was prepared, there is nothing to show, so the activity closes at once.
        if (NativeReward.currentAdView == null) {
            finish();
            return;
        }

        adDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The back key cannot dismiss the dialog, so the ad only closes through the close button,
        // which calls closeAds.
        adDialog.setCancelable(false);

        Window dialogWindow = adDialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialogWindow.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
        }
        int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        dialogWindow.getDecorView().setSystemUiVisibility(uiFlags);
        NativeReward.currentAdView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        adDialog.setContentView(NativeReward.currentAdView);

        // Runs on any dismissal, including the one from closeAds, and finishes the activity unless
        // it is already finishing.
        adDialog.setOnDismissListener(dialog -> {
            adDialog = null;
            NativeReward.currentActivity = null;

            if(!isDestroyed() && !isFinishing()){
                finish();
            }
        });
        adDialog.show();

        // These are set only after show(), so closeAds sees a live dialog. The setupCloseButton
        // call below reads the close time and layout type that ShowAds stored.
        NativeReward.currentActivity = this;
        NativeReward.currentDialog = adDialog;

        //Send sự kiện hiển thị Quảng cáo

        NativeAdsManager.SendToUnity(NativeReward.CB_REWARD_DISPLAYED,NativeReward.currentAdUnitId);
        // --- Setup nút close ---
        NativeReward.setupCloseButton(this, NativeReward.currentAdView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if(window != null){
            // A transparent activity window means the dialog is all the user sees.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        showRewardDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adDialog != null && adDialog.isShowing()) {
            // Detaches the ad view from its parent before dismissing, so the view is not left
            // attached to a dialog that is going away.
            if (NativeReward.currentAdView != null && NativeReward.currentAdView.getParent() != null) {
                ((ViewGroup) NativeReward.currentAdView.getParent()).removeView(NativeReward.currentAdView);
            }
            adDialog.dismiss();
            adDialog = null;
        }

            // Cleared even when the dialog was already dismissed, so no stale activity or dialog
            // stays in the shared fields.
            NativeReward.currentActivity = null;
        NativeReward.currentDialog = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time focus returns, because the system bars may have reappeared while
        // another window had focus.
        if (hasFocus) {
            setupFullScreen();
        }
    }
}
