/*
 * Stand-in for Audience Network's banner AdView (ad service). loadAd loads when it has a bid
 * payload (from the load config, else from the constructor) and reports onAdLoaded, or onError
 * with no fill, on the main looper. A loaded view reports its impression once, when it is
 * attached to a window, and a click on it reports the click.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final String bidPayload;
    private AdListener listener;
    private boolean loaded = false;
    private boolean impressionLogged = false;
    private boolean destroyed = false;

    public AdView(Context context, String placementId, String bidPayload) {
        super(context);
        this.placementId = placementId;
        this.bidPayload = bidPayload;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(AdViewLoadConfig config) {
        listener = config.listener;
        String bid = config.bid != null ? config.bid : bidPayload;
        // Unlike Audience Network, which fetches the ad from its servers, this stub loads any
        // non-empty bid string at once without checking it.
        handler.post(() -> {
            if (destroyed) return;
            if (bid == null || bid.isEmpty()) {
                if (listener != null) listener.onError(this, AdError.NO_FILL);
                return;
            }
            removeAllViews();
            TextView creative = new TextView(getContext());
            // A fixed placeholder text stands in for the creative the bid would carry.
            creative.setText("Audience Network ad " + placementId);
            creative.setGravity(Gravity.CENTER);
            addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(this);
            });
            loaded = true;
            if (listener != null) listener.onAdLoaded(this);
            logImpressionIfVisible();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        logImpressionIfVisible();
    }

    private void logImpressionIfVisible() {
        // Being attached to a window is enough here, while the real SDK counts an impression only
        // once the ad is actually on screen.
        if (loaded && !destroyed && !impressionLogged && isAttachedToWindow()) {
            impressionLogged = true;
            if (listener != null) listener.onLoggingImpression(this);
        }
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public boolean isAdInvalidated() {
        return destroyed;
    }

    @Override
    public void destroy() {
        destroyed = true;
        listener = null;
        setOnClickListener(null);
        removeAllViews();
    }

    public static class AdViewLoadConfig {
        private final AdListener listener;
        private final String bid;

        private AdViewLoadConfig(AdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static class AdViewLoadConfigBuilder {
        private AdListener listener;
        private String bid;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener, bid);
        }
    }
}
