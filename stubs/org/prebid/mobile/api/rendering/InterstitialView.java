/*
 * Stand-in for the Prebid SDK's interstitial renderer (ad SDK). loadAd takes the winning bid's
 * adm as the creative (shown as text); show() puts it in a full-screen dialog with a close control
 * (id android.R.id.closeButton). Results go to the listener on the main thread.
 */
package org.prebid.mobile.api.rendering;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.core.R;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialViewListener;
import org.prebid.mobile.rendering.models.AdDetails;
import org.prebid.mobile.rendering.utils.helpers.Utils;

public class InterstitialView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialViewListener listener;
    private boolean adLoaded;
    private Dialog dialog;

    public InterstitialView(Context context) throws AdException {
        super(requireContext(context));
    }

    private static Context requireContext(Context context) throws AdException {
        if (context == null) {
            throw new AdException(AdException.SERVER_ERROR, "Context is null");
        }
        return context;
    }

    public void setInterstitialViewListener(InterstitialViewListener listener) {
        this.listener = listener;
    }

    /** Loads the winning bid's adm as the creative; a bid without one fails to load. */
    public void loadAd(AdUnitConfiguration configuration, BidResponse bidResponse) {
        Bid bid = bidResponse != null ? bidResponse.getWinningBid() : null;
        String adm = bid != null ? bid.getAdm() : null;
        mainHandler.post(() -> {
            if (listener == null) {
                return;
            }
            if (!Utils.isNotBlank(adm)) {
                listener.onAdFailed(this, new AdException(AdException.SERVER_ERROR, "No ad markup in the winning bid"));
                return;
            }
            // The markup is shown as plain text in a TextView, whereas the Prebid SDK renders adm
            // as an HTML or video creative.
            TextView creative = new TextView(getContext());
            creative.setText(adm);
            creative.setTextColor(Color.WHITE);
            creative.setGravity(Gravity.CENTER);
            creative.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAdClicked(this);
                }
            });
            removeAllViews();
            addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            adLoaded = true;
            listener.onAdLoaded(this, new AdDetails());
        });
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /** Shows the creative full screen; an ad not loaded, or a finishing activity, fails to display. */
    public void show() {
        Context context = getContext();
        if (!adLoaded || (context instanceof Activity && ((Activity) context).isFinishing())) {
            if (listener != null) {
                listener.onAdDisplayFailed(this, new AdException(AdException.SERVER_ERROR, "Ad can not be displayed"));
            }
            return;
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        FrameLayout root = new FrameLayout(context);
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        Button close = new Button(context);
        close.setId(android.R.id.closeButton);
        close.setText("X");
        close.setOnClickListener(v -> {
            dismissDialog();
            if (listener != null) {
                listener.onAdClosed(this);
            }
        });
        root.addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

        dialog = new Dialog(context, R.style.FullScreenDialogTheme);
        dialog.setCancelable(false);
        dialog.setContentView(root);
        Utils.applyFullscreenImmersiveMode(dialog.getWindow());
        dialog.show();
        if (listener != null) {
            listener.onAdDisplayed(this);
            listener.onAdImpression(this);
        }
    }

    public void destroy() {
        dismissDialog();
        removeAllViews();
        adLoaded = false;
        listener = null;
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
