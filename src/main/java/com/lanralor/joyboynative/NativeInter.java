/*
 * Keeps at most one loaded native ad per unit id and shows it full screen. LoadAds requests an ad
 * on the UI thread and caches it. ShowAds takes the ad out of the cache, inflates one of two
 * layouts, binds the ad and starts NativeInterActivity. The activity hosts the view in a dialog
 * and then calls setupCloseButton; closeAds tears everything down and reports the hidden event.
 * All show state is static and shared with the activity, so a second ShowAds before closeAds
 * replaces adToShow, currentAdView and currentAdUnitId.
 */
package com.lanralor.joyboynative;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads native ads per ad unit and shows one at a time as an interstitial through
 * NativeInterActivity. Built like NativeAppOpen, whose binding and timer helpers it uses; the show
 * state lives in static fields shared with the activity.
 */
public class NativeInter {
    /**
     * Event names sent to Unity through NativeAdsManager. The tests compare them literally, so
     * renaming one changes what Unity receives.
     */
    public static final String CB_INTER_CLICKED = "OnInterClickedEvent";
    public static final String CB_INTER_DISPLAYED = "OnInterDisplayedEvent";
    public static final String CB_INTER_DISPLAY_FAILED = "OnInterAdFailedToDisplayEvent";
    public static final String CB_INTER_HIDDEN = "OnInterHiddenEvent";
    public static final String CB_INTER_LOAD_FAILED = "OnInterLoadFailed";
    public static final String CB_INTER_LOAD_SUCCESS = "OnInterLoadSuccess";
    public static final String CB_INTER_REVENUE = "OnAdInterPaidEvent";
    /**
     * Holds at most one loaded ad per unit. A reload or a show removes the entry.
     */
    private static final ConcurrentHashMap<String, NativeAd> adCache = new ConcurrentHashMap<>();
    /**
     * True while a request for that unit is in flight. It is cleared on both success and failure.
     */
    private static final ConcurrentHashMap<String, Boolean> loadingMap = new ConcurrentHashMap<>();
    /**
     * Values of ShowAds' layoutType. 0 picks native_ad_inter with a countdown, and 1 picks the
     * store-then-close layout with a 112dp close container. Every check compares only with 1, so
     * any other value behaves like 0.
     */
    private static final int LAYOUT_COUNTDOWN_CLOSE = 0;
    private static final int LAYOUT_STORE_THEN_CLOSE = 1;

    /**
     * Written by NativeInterActivity once its dialog is showing, and cleared by closeAds or the
     * activity's onDestroy. They are package-private so the activity can set them.
     */
    static Activity currentActivity = null;
    static Dialog currentDialog = null;
    /**
     * Inflated and bound in ShowAds before the activity starts; the activity finishes at once if
     * this is still null.
     */
    static View currentAdView = null;
    /**
     * The ad owned by the show path after it leaves the cache; closeAds destroys it.
     */
    private static NativeAd adToShow = null;
    /**
     * Copied from ShowAds and read later by setupCloseButton, which runs only after the activity's
     * dialog is shown.
     */
    private static int currentCloseTime = 5;
    private static int currentLayoutType = LAYOUT_COUNTDOWN_CLOSE;
    /**
     * Unit id reported with the displayed and hidden events; closeAds resets it to empty after
     * sending hidden.
     */
    public static String currentAdUnitId = "";

    /**
     * Only true while a loaded ad sits in the cache, so it is false during a load and after
     * ShowAds has taken the ad.
     */
    public static boolean IsAdReady(String adUnitId) {
        return adCache.containsKey(adUnitId);
    }

    public static void LoadAds(String adUnitId) {
        // A second load for a unit already loading is dropped. Otherwise any cached ad is
        // destroyed first, even when activity is null and no new load starts.
        if (Boolean.TRUE.equals(loadingMap.get(adUnitId))) {
            return;
        }
        NativeAd old = adCache.remove(adUnitId);
        if (old != null) old.destroy();
        if (NativeAdsManager.activity == null) return;
        // Marked before posting to the UI thread, so a second call made before the post runs is
        // already dropped.
        loadingMap.put(adUnitId, true);
        Activity activity = NativeAdsManager.activity;
        activity.runOnUiThread(() -> {
            AdLoader loader = new AdLoader.Builder(activity, adUnitId)
                    .forNativeAd(nativeAd -> {
                        // The ad is cached before the flag clears and before success is sent, so
                        // IsAdReady is already true when Unity receives OnInterLoadSuccess.
                        adCache.put(adUnitId, nativeAd);
                        loadingMap.put(adUnitId, false);
                        // The paid listener sits on the ad itself, so revenue earned while it is
                        // shown is still reported under this unit id.
                        nativeAd.setOnPaidEventListener(adValue -> NativeAdsManager.SendRevenueToUnity(CB_INTER_REVENUE, adUnitId, adValue.getValueMicros()));
                        NativeAdsManager.SendToUnity(CB_INTER_LOAD_SUCCESS, adUnitId);
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            NativeAdsManager.SendToUnity(CB_INTER_CLICKED, adUnitId);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            // Nothing is cached on failure, so IsAdReady stays false and a new
                            // LoadAds can start.
                            loadingMap.put(adUnitId, false);
                            NativeAdsManager.SendToUnity(CB_INTER_LOAD_FAILED, adUnitId);
                        }
                    }).build();
            loader.loadAd(new AdRequest.Builder().build());
        });
    }

    /**
     * Pins the close container to the top end, below the status bar: 36dp square, or 112dp wide
     * for the store layout.
     */
    static void SetPositionButtonClose(Activity activity, View view) {
        // If the platform dimension is not found, statusBar stays 0 and the top margin is just the
        // 12dp margin.
        int statusBar = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) statusBar = activity.getResources().getDimensionPixelSize(resourceId);
        float density = activity.getResources().getDisplayMetrics().density;
        // With density 2.0, margin is 24px and height 72px, and the width is 72px or 224px for the
        // store layout.
        int margin = (int) (12 * density);
        int buttonHeight = (int) (36 * density);
        int buttonWidth = currentLayoutType == LAYOUT_STORE_THEN_CLOSE ? (int) (112 * density) : buttonHeight;

        // The container's parent must be a FrameLayout for these params to apply, which
        // NativeAdsManagerTest checks for every layout.
        FrameLayout container = view.findViewById(R.id.fl_close_container);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        containerParams.gravity = Gravity.TOP | Gravity.END;
        containerParams.topMargin = statusBar + margin;
        containerParams.rightMargin = margin;
        container.setLayoutParams(containerParams);
    }

    /**
     * The two-argument form always uses the countdown layout.
     */
    public static void ShowAds(String adUnitId, int closeTime) {
        ShowAds(adUnitId, closeTime, LAYOUT_COUNTDOWN_CLOSE);
    }

    public static void ShowAds(String adUnitId, int closeTime, int layoutType) {
        // Checked on the calling thread so a missing ad or activity fails without posting; display
        // failed is then the only event sent.
        if (!adCache.containsKey(adUnitId) || NativeAdsManager.activity == null) {
            NativeAdsManager.SendToUnity(CB_INTER_DISPLAY_FAILED, adUnitId);
            return;
        }
        Activity activity = NativeAdsManager.activity;
        activity.runOnUiThread(() -> {
            // Read again on the UI thread; removing the entry hands the ad to the show path.
            NativeAd ad = adCache.remove(adUnitId);
            if (ad == null) {
                NativeAdsManager.SendToUnity(CB_INTER_DISPLAY_FAILED, adUnitId);
                return;
            }
            // These are set before the activity starts because the activity and setupCloseButton
            // read them instead of taking arguments.
            adToShow = ad;
            currentCloseTime = closeTime;
            currentLayoutType = layoutType;
            currentAdUnitId = adUnitId;

            int layoutResId = (layoutType == LAYOUT_STORE_THEN_CLOSE) ? R.layout.native_ad_inter_store_then_close : R.layout.native_ad_inter;
            // It is inflated with no parent, so the layout root's own size params are dropped; the
            // activity sets MATCH_PARENT before adding it.
            currentAdView = LayoutInflater.from(activity).inflate(layoutResId, null);
            NativeAppOpen.bindData(currentAdView, adToShow);

            Intent intent = new Intent(activity, NativeInterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NativeAppOpen.startActivity(activity, intent);
        });
    }

    /**
     * Same order as NativeAppOpen.closeAds: timer, view, ad, dialog, activity, then the hidden
     * event with the unit id before it is cleared.
     */
    static void closeAds() {
        // With no activity, nothing is torn down and no hidden event is sent.
        if (NativeAdsManager.activity == null) return;
        NativeAdsManager.activity.runOnUiThread(() -> {
            if (currentAdView != null) NativeAppOpen.cancelCountdown(currentAdView);
            if (currentAdView != null && currentAdView.getParent() != null) {
                ((ViewGroup) currentAdView.getParent()).removeView(currentAdView);
            }
            if (adToShow != null) {
                adToShow.destroy();
                adToShow = null;
            }
            // The dismiss listener in NativeInterActivity also finishes the activity, so both
            // paths may end it; finish is guarded by isDestroyed here and by isFinishing there.
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
                currentDialog = null;
            }
            if (currentActivity != null && !currentActivity.isDestroyed()) {
                currentActivity.finish();
                currentActivity = null;
            }
            currentAdView = null;
            NativeAdsManager.SendToUnity(CB_INTER_HIDDEN, currentAdUnitId);
            currentAdUnitId = "";
        });
    }

    /**
     * Runs once the view is in the dialog. The close button always ends in closeAds.
     */
    static void setupCloseButton(Activity activity, View adView) {
        // Positioning comes first and reads currentLayoutType to pick the container width.
        SetPositionButtonClose(activity, adView);
        ImageButton btnClose = adView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v -> closeAds());

        // Both timers are NativeAppOpen helpers and take the close time from the last ShowAds.
        if (currentLayoutType == LAYOUT_STORE_THEN_CLOSE) {
            NativeAppOpen.startStoreThenCloseTimer(adView, currentCloseTime);
        } else {
            NativeAppOpen.startCountdown(adView, currentCloseTime);
        }
    }
}
