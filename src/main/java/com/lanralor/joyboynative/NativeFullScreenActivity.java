/*
 * Hosts the ad view prepared by NativeFullScreen.ShowAds in a black, non-cancelable full-screen
 * dialog on top of a transparent activity. On create it finishes at once if no view is waiting.
 * Otherwise it shows the dialog, records itself and the dialog in NativeFullScreen's static
 * fields, sends the opened event and starts the close countdown. Dismissing the dialog finishes
 * the activity, destroying the activity dismisses the dialog, and both clear the shared fields.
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

public class NativeFullScreenActivity extends Activity {
    /**
     * Set back to null by the dismiss listener and by onDestroy.
     */
    private Dialog adDialog = null;

    /**
     * Applies only to the activity window; the dialog window gets its own flags in
     * showFullScreenDialog. A swipe shows the system bars for a short time.
     */
    private void setupFullScreen() {
        Window window = this.getWindow();
        if(window == null) return;

        // Let the content extend into the display cutout (notch)
        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        // The cutout layout mode exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
        }
    }



    private void showFullScreenDialog() {
        if(NativeFullScreen.currentAdView == null) {
            finish();
            return;
        }
        // Fullscreen dialog that hosts the ad view
        adDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The back key cannot dismiss it; it closes through closeAds or when the activity is
        // destroyed.
        adDialog.setCancelable(false);

        Window window = adDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }


        // The dialog has its own window, so immersive mode is set on it separately using the older
        // flag API.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(flags);

        NativeFullScreen.currentAdView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        adDialog.setContentView(NativeFullScreen.currentAdView);

        // Finishes the activity when closeAds dismisses the dialog; the check avoids finishing an
        // activity that is already ending.
        adDialog.setOnDismissListener(d -> {
            adDialog = null;
            NativeFullScreen.currentActivity = null;
            if (!isDestroyed() && !isFinishing()) {
                finish();
            }
        });

        adDialog.show();
        // Recorded only after show, so closeAds sees a dialog that is actually on screen.
        NativeFullScreen.currentActivity = this;
        NativeFullScreen.currentDialog = adDialog;

        NativeAdsManager.SendToUnity(NativeFullScreen.onOpened, NativeFullScreen.currentAdUnitId);
        // The countdown starts only after the opened event has been sent.
        NativeFullScreen.setupCloseButton(this, NativeFullScreen.currentAdView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // Transparent, so only the dialog is visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        showFullScreenDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(adDialog != null) {
            if(adDialog.isShowing()) {
                // Detaches the shared ad view before dismissing, so the dismissed dialog no longer
                // holds it.
                if (NativeFullScreen.currentAdView != null && NativeFullScreen.currentAdView.getParent() != null) {
                    ((android.view.ViewGroup) NativeFullScreen.currentAdView.getParent()).removeView(NativeFullScreen.currentAdView);
                }
                adDialog.dismiss();
                adDialog = null;
            }
        }

        // Cleared even when no dialog existed, such as after finishing early with no ad view.
        NativeFullScreen.currentActivity = null;
        NativeFullScreen.currentDialog = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Focus returns after the swiped-in bars or other windows go away, so the bars are
            // hidden again.
            setupFullScreen();  // re-apply fullscreen when focus returns
        }
    }
}
