/*
 * Part of the stand-in for Audience Network's full-screen ads (ad service), shared by
 * InterstitialAd and RewardedVideoAd. A load with a bid payload succeeds, without one it fails
 * with no fill. show() puts the creative (tag "creative") and a close control (tag "close") in a
 * full-screen dialog; a click on the creative reports the click, and closing the dialog reports
 * the close. A loaded ad is used up once shown and expires an hour after its load. Callbacks run
 * on the main looper.
 */
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

abstract class FullScreenAdDialog implements Ad {
    private static final long EXPIRY_MS = 60 * 60 * 1000;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final Context context;
    private final String placementId;
    protected AdListener listener;
    private Dialog dialog;
    private boolean loaded = false;
    private boolean shown = false;
    private boolean destroyed = false;
    private long loadedAt = 0;

    FullScreenAdDialog(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /** Reports that the dialog is on screen. */
    protected abstract void onShown();

    /** Reports that the dialog was closed. */
    protected abstract void onClosed();

    void load(AdListener adListener, String bid) {
        listener = adListener;
        loaded = false;
        shown = false;
        // As in AdView, any non-empty bid loads at once and nothing is fetched.
        handler.post(() -> {
            if (destroyed) return;
            if (bid == null || bid.isEmpty()) {
                if (listener != null) listener.onError(this, AdError.NO_FILL);
                return;
            }
            loaded = true;
            loadedAt = SystemClock.elapsedRealtime();
            if (listener != null) listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    @Override
    public boolean isAdInvalidated() {
        return destroyed || shown || (loaded && SystemClock.elapsedRealtime() - loadedAt > EXPIRY_MS);
    }

    public boolean show() {
        if (!isAdLoaded() || isAdInvalidated()) return false;
        shown = true;

        FrameLayout root = new FrameLayout(context);
        TextView creative = new TextView(context);
        creative.setText("Audience Network ad " + placementId);
        creative.setGravity(Gravity.CENTER);
        creative.setTag("creative");
        creative.setOnClickListener(v -> {
            if (listener != null) listener.onAdClicked(this);
        });
        root.addView(creative, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Button close = new Button(context);
        close.setText("X");
        close.setContentDescription("Close");
        close.setTag("close");
        root.addView(close, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        // A dialog over the caller's context, whereas Audience Network shows full-screen ads in
        // its own activity.
        Dialog adDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        adDialog.setContentView(root);
        adDialog.setOnDismissListener(d -> {
            if (!destroyed) handler.post(this::onClosed);
        });
        close.setOnClickListener(v -> adDialog.dismiss());
        dialog = adDialog;
        adDialog.show();
        handler.post(this::onShown);
        return true;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
