/*
 * Loads, caches and displays native app-open ads keyed by ad unit id, and reports load, display,
 * click, revenue and close events to Unity. LoadAds fills adCache from the UI thread. ShowAds
 * takes the ad out of the cache, inflates and binds a layout into currentAdView, then starts
 * NativeAppOpenActivity, which places that view in a full-screen dialog and calls
 * setupCloseButton. The close button appears after a countdown or after a store-button step, and
 * closeAds tears down the timer, view, ad, dialog and activity in that order. The static current*
 * fields hold state for one ad at a time, and a new ShowAds overwrites them.
 */
package com.lanralor.joyboynative;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.safedk.android.utils.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class NativeAppOpen {
    public static final String CB_AOA_CLICKED = "OnAppOpenClickedEvent";
    public static final String CB_AOA_DISPLAYED = "OnAppOpenDisplayedEvent";
    public static final String CB_AOA_DISPLAY_FAILED = "OnAppOpenAdFailedToDisplayEvent";
    public static final String CB_AOA_HIDDEN = "OnAppOpenHiddenEvent";
    public static final String CB_AOA_LOAD_FAILED = "OnAppOpenLoadFailed";
    public static final String CB_AOA_LOAD_SUCCESS = "OnAppOpenLoadSuccess";
    public static final String CB_AOA_REVENUE = "OnAdAppOpenPaidEvent";
    /**
     * At most one loaded ad per ad unit id. Presence of a key here is exactly what IsAdReady
     * reports.
     */
    private static final ConcurrentHashMap<String, NativeAd> adCache = new ConcurrentHashMap<>();
    /**
     * True while a request for the unit is in flight. It is reset to false on success or failure,
     * so a new load is accepted afterwards.
     */
    private static final ConcurrentHashMap<String, Boolean> loadingMap = new ConcurrentHashMap<>();
    /**
     * Layout codes passed in from Unity: 0 shows a countdown and then the close button, and 1
     * shows a store button first.
     */
    private static final int LAYOUT_COUNTDOWN_CLOSE = 0;
    private static final int LAYOUT_STORE_THEN_CLOSE = 1;

    /**
     * Set by NativeAppOpenActivity while it shows the ad, so closeAds can finish it.
     */
    static Activity currentActivity = null;
    static Dialog currentDialog = null;
    static View currentAdView = null;
    private static NativeAd adToShow = null;
    /**
     * Seconds before the close button appears. The default of 5 is overwritten by every ShowAds.
     */
    private static int currentCloseTime = 5;
    private static int currentLayoutType = LAYOUT_COUNTDOWN_CLOSE;
    /**
     * Unit id of the ad on screen. It is sent with the displayed and hidden events and reset to ""
     * after closing.
     */
    public static String currentAdUnitId = "";

    /**
     * A show removes the ad from the cache, so this returns false after a show until the next load
     * succeeds.
     */
    public static boolean IsAdReady(String adUnitId) {
        return adCache.containsKey(adUnitId);
    }

    /**
     * Ignored while a load for the unit is pending. Otherwise, any cached ad for the unit is
     * destroyed first, so a call replaces a ready ad and IsAdReady stays false until the new ad
     * arrives.
     */
    public static void LoadAds(String adUnitId) {
        if (Boolean.TRUE.equals(loadingMap.get(adUnitId))) {
            return;
        }
        // The old ad is removed and destroyed even when no activity is set and no new request
        // follows.
        NativeAd old = adCache.remove(adUnitId);
        if (old != null) old.destroy();
        if (NativeAdsManager.activity == null) return;
        // The unit is marked as loading before the request is posted, so a second call made before
        // the UI thread runs it is ignored.
        loadingMap.put(adUnitId, true);
        Activity activity = NativeAdsManager.activity;
        activity.runOnUiThread(() -> {
            AdLoader loader = new AdLoader.Builder(activity, adUnitId)
                    .forNativeAd(nativeAd -> {
                        adCache.put(adUnitId, nativeAd);
                        loadingMap.put(adUnitId, false);
                        // Each loaded ad gets its own paid-event listener that reports revenue in
                        // micros for this unit.
                        nativeAd.setOnPaidEventListener(adValue -> NativeAdsManager.SendRevenueToUnity(CB_AOA_REVENUE, adUnitId, adValue.getValueMicros()));
                        NativeAdsManager.SendToUnity(CB_AOA_LOAD_SUCCESS, adUnitId);
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            NativeAdsManager.SendToUnity(CB_AOA_CLICKED, adUnitId);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            // Clearing the flag allows a retry; the cache stays empty, so the unit
                            // is not ready.
                            loadingMap.put(adUnitId, false);
                            NativeAdsManager.SendToUnity(CB_AOA_LOAD_FAILED, adUnitId);
                        }
                    }).build();
            loader.loadAd(new AdRequest.Builder().build());
        });
    }

    /**
     * Pins the close container to the top-right corner below the status bar. For example, with
     * density 2.0 and a 48 px status bar, the margin is 24 px, the height is 72 px, the width is
     * 72 px (224 px in the store layout), and the top margin is 72 px.
     */
    static void SetPositionButtonClose(Activity activity, View view) {
        int statusBar = 0;
        // Reads the platform status bar height dimension; the offset stays 0 if the lookup finds
        // nothing.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) statusBar = activity.getResources().getDimensionPixelSize(resourceId);
        float density = activity.getResources().getDisplayMetrics().density;
        int margin = (int) (12 * density);
        int buttonHeight = (int) (36 * density);
        int buttonWidth = buttonHeight;
        if (currentLayoutType == LAYOUT_STORE_THEN_CLOSE) buttonWidth = (int) (112 * density);

        FrameLayout container = view.findViewById(R.id.fl_close_container);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        containerParams.gravity = Gravity.TOP | Gravity.END;
        containerParams.topMargin = statusBar + margin;
        containerParams.rightMargin = margin;
        container.setLayoutParams(containerParams);
    }

    public static void ShowAds(String adUnitId, int closeTime) {
        ShowAds(adUnitId, closeTime, LAYOUT_COUNTDOWN_CLOSE);
    }

    /**
     * Reports display failure at once if nothing is cached or no activity is set.
     */
    public static void ShowAds(String adUnitId, int closeTime, int layoutType) {
        if (!adCache.containsKey(adUnitId)) {
            NativeAdsManager.SendToUnity(CB_AOA_DISPLAY_FAILED, adUnitId);
            return;
        }
        if (NativeAdsManager.activity == null) {
            NativeAdsManager.SendToUnity(CB_AOA_DISPLAY_FAILED, adUnitId);
            return;
        }
        Activity activity = NativeAdsManager.activity;
        activity.runOnUiThread(() -> {
            // Removed again on the UI thread, because the ad may have been taken between the check
            // above and this runnable. The null path reports failure.
            NativeAd ad = adCache.remove(adUnitId);
            if (ad == null) {
                NativeAdsManager.SendToUnity(CB_AOA_DISPLAY_FAILED, adUnitId);
                return;
            }
            // NativeAppOpenActivity and setupCloseButton read these fields later, so they must be
            // set before the activity starts.
            adToShow = ad;
            currentCloseTime = closeTime;
            currentLayoutType = layoutType;
            currentAdUnitId = adUnitId;

            int layoutResId = (layoutType == LAYOUT_STORE_THEN_CLOSE) ? R.layout.native_ad_aoa_store_then_close : R.layout.native_ad_aoa;
            // Inflated without a parent; NativeAppOpenActivity later makes it the dialog's
            // content.
            currentAdView = LayoutInflater.from(activity).inflate(layoutResId, null);
            bindData(currentAdView, adToShow);

            Intent intent = new Intent(activity, NativeAppOpenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activity, intent);
        });
    }

    /**
     * Each asset is filled and registered only when the ad supplies it, so a missing headline,
     * body, icon or call-to-action leaves that view as inflated and unregistered. setNativeAd runs
     * last, after all asset views are registered.
     */
    static void bindData(View adView, NativeAd nativeAd) {
        NativeAdView nativeAdView = adView.findViewById(R.id.native_ad_view);
        MediaView mediaView = adView.findViewById(R.id.media_view);
        TextView appName = adView.findViewById(R.id.tv_appname);
        TextView appDesc = adView.findViewById(R.id.id_app_des);
        ImageView appIcon = adView.findViewById(R.id.iv_app_icon);
        Button cta = adView.findViewById(R.id.btn_cta);

        nativeAdView.setMediaView(mediaView);

        if (nativeAd.getHeadline() != null) {
            appName.setText(nativeAd.getHeadline());
            nativeAdView.setHeadlineView(appName);
        }

        if (nativeAd.getBody() != null) {
            appDesc.setText(nativeAd.getBody());
            nativeAdView.setBodyView(appDesc);
        }

        if (nativeAd.getIcon() != null) {
            appIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
            nativeAdView.setIconView(appIcon);
        }

        if (nativeAd.getCallToAction() != null) {
            cta.setText(nativeAd.getCallToAction());
            nativeAdView.setCallToActionView(cta);
        }

        if (nativeAd.getMediaContent() != null) {
            mediaView.setMediaContent(nativeAd.getMediaContent());
        }

        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Runs on the UI thread and sends the hidden event with the current unit id before clearing
     * it. The event is sent even when no ad was on screen.
     */
    static void closeAds() {
        if (NativeAdsManager.activity == null) return;
        NativeAdsManager.activity.runOnUiThread(() -> {
            if (currentAdView != null) cancelCountdown(currentAdView);
            if (currentAdView != null && currentAdView.getParent() != null) {
                ViewGroup parent = (ViewGroup) currentAdView.getParent();
                parent.removeView(currentAdView);
            }
            if (adToShow != null) {
                adToShow.destroy();
                adToShow = null;
            }
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
                currentDialog = null;
            }
            if (currentActivity != null && !currentActivity.isDestroyed()) {
                currentActivity.finish();
                currentActivity = null;
            }
            currentAdView = null;
            NativeAdsManager.SendToUnity(CB_AOA_HIDDEN, currentAdUnitId);
            currentAdUnitId = "";
        });
    }

    /**
     * Logs a marker line, then starts the activity; a null intent is ignored.
     */
    public static void startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Called by NativeAppOpenActivity after the dialog is shown. It picks the timer from
     * currentLayoutType and currentCloseTime as set by ShowAds.
     */
    static void setupCloseButton(Activity activity, View adView) {
        SetPositionButtonClose(activity, adView);
        ImageButton btnClose = adView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v -> closeAds());

        if (currentLayoutType == LAYOUT_STORE_THEN_CLOSE) {
            startStoreThenCloseTimer(adView, currentCloseTime);
        } else {
            startCountdown(adView, currentCloseTime);
        }
    }

    /**
     * Stops any timer and swaps the store button for the close button. The null checks allow
     * layouts without a store button.
     */
    static void showCloseImmediately(View adView) {
        cancelCountdown(adView);
        ImageButton btnOpenStore = adView.findViewById(R.id.btn_open_store);
        ImageButton btnClose = adView.findViewById(R.id.btn_close);
        if (btnOpenStore != null) btnOpenStore.setVisibility(View.GONE);
        if (btnClose != null) btnClose.setVisibility(View.VISIBLE);
    }

    /**
     * With sec of 0 or less, the close button shows at once. Otherwise the countdown text is shown
     * and the close button is hidden until the timer finishes.
     */
    static void startCountdown(View adView, int sec) {
        TextView tvCountdown = adView.findViewById(R.id.tv_countdown);
        ImageButton btnClose = adView.findViewById(R.id.btn_close);
        tvCountdown.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.GONE);
        if (sec <= 0) {
            tvCountdown.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
            return;
        }
        CountDownTimer timer = new CountDownTimer(sec * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 1 makes the display count down to 1 rather than 0. For example, a tick
                // with 4999 ms left shows 5, and one with 999 ms left shows 1.
                int remaining = (int) (millisUntilFinished / 1000) + 1;
                tvCountdown.setText(String.valueOf(remaining));
            }

            @Override
            public void onFinish() {
                tvCountdown.setVisibility(View.GONE);
                btnClose.setVisibility(View.VISIBLE);
            }
        }.start();
        // The timer is stored as a view tag keyed by the btn_close id, so cancelCountdown can find
        // and stop it.
        adView.setTag(R.id.btn_close, timer);
    }

    static void cancelCountdown(View adView) {
        Object tag = adView.getTag(R.id.btn_close);
        if (tag instanceof CountDownTimer) ((CountDownTimer) tag).cancel();
    }

    /**
     * Tapping the store button performs a click on the bound call-to-action button and then
     * reveals the close button at once. Without a tap, the close button appears when the timer
     * ends, or immediately when sec is 0 or less.
     */
    static void startStoreThenCloseTimer(View adView, int sec) {
        ImageButton btnOpenStore = adView.findViewById(R.id.btn_open_store);
        ImageButton btnClose = adView.findViewById(R.id.btn_close);
        Button cta = adView.findViewById(R.id.btn_cta);

        btnOpenStore.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.GONE);
        btnOpenStore.setOnClickListener(v -> {
            if (cta != null) cta.performClick();
            showCloseImmediately(adView);
        });

        if (sec <= 0) {
            showCloseImmediately(adView);
            return;
        }
        CountDownTimer timer = new CountDownTimer(sec * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                showCloseImmediately(adView);
            }
        }.start();
        adView.setTag(R.id.btn_close, timer);
    }
}
