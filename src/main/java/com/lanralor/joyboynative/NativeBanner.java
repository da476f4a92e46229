/*
 * Shows one native ad at a time as a wrap-content popup at the bottom centre of the activity
 * window, keyed by ad unit id, with the loaded NativeAd and its bound view cached per unit.
 * LoadAds requests an ad on the UI thread and binds it into a fresh view. ShowAds puts a cached
 * view into a PopupWindow and starts a timer that calls LoadAds again; that load's success swaps
 * the popup content and restarts the timer. The static fields isAttached, currentAdUnitId,
 * currentRefreshMs and popupWindow tie showing, refresh and swapping together, and loadingMap
 * stops overlapping requests for one unit. ShowAds needs a prior successful LoadAds for the same
 * unit.
 */
package com.lanralor.joyboynative;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.concurrent.ConcurrentHashMap;

public class NativeBanner {

    /**
     * Event names passed to NativeAdsManager.SendToUnity, each sent together with the ad unit id.
     */
    public static final String CB_BANNER_LOAD_SUCCESS = "OnBannerLoadSuccess";
    public static final String CB_BANNER_LOAD_FAILED = "OnBannerLoadFailed";
    public static final String CB_BANNER_DISPLAYED = "OnBannerDisplayedEvent";
    public static final String CB_BANNER_HIDDEN = "OnBannerHiddenEvent";
    public static final String CB_BANNER_CLICKED = "OnBannerClickedEvent";
    public static final String CB_BANNER_REVENUE = "OnAdBannerPaidEvent";

    /**
     * Per ad unit id: the latest loaded ad, the view bound to it, and whether a request is in
     * flight. A unit missing from loadingMap counts as not loading.
     */
    private static final ConcurrentHashMap<String, NativeAd> adCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, View> viewCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Boolean> loadingMap = new ConcurrentHashMap<>();
    /**
     * State of the single banner slot, so only one unit can be on screen at once. These fields are
     * set only inside runnables posted to the UI thread.
     */
    static PopupWindow popupWindow = null;
    static View currentAdView = null;
    static boolean isAttached = false;
    /**
     * currentAdUnitId is empty while nothing is shown. currentRefreshMs is the refresh period in
     * milliseconds, where 0 means no refresh; each ShowAds overwrites the starting value.
     */
    private static String currentAdUnitId = "";
    private static int currentRefreshMs = 30000;

    /**
     * Uses the main looper, so refresh runnables run on the UI thread. refreshRunnable holds the
     * one pending refresh so that it can be cancelled.
     */
    private static final Handler refreshHandler = new Handler(Looper.getMainLooper());
    private static Runnable refreshRunnable = null;

    /**
     * Returns at once while a load for the same unit is in flight. Otherwise the request runs
     * asynchronously and reports success or failure by event.
     */
    public static void LoadAds(String adUnitId) {
        if (Boolean.TRUE.equals(loadingMap.get(adUnitId))) return;

        // The previous ad is destroyed before the new request, so IsAdReady is false until the new
        // load succeeds. The ad on screen stays cached until its replacement is swapped in, so the
        // banner keeps working while a refresh fails.
        boolean onScreen = isAttached && adUnitId.equals(currentAdUnitId);
        NativeAd oldAd = onScreen ? null : adCache.remove(adUnitId);
        if (oldAd != null) {
            oldAd.destroy();
        }
        // The view is dropped even for the unit on screen, because the popup still holds the view
        // it is showing.
        viewCache.remove(adUnitId);
        Activity activity = NativeAdsManager.activity;
        if (activity == null) return;
        // Set before the post to the UI thread, so a second call made in between returns early.
        loadingMap.put(adUnitId, true);
        activity.runOnUiThread(() -> {
            AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                    .forNativeAd(nativeAd -> {
                        // put returns the ad cached before, which for the unit on screen is the ad
                        // still displayed. It is destroyed only after the swap below.
                        NativeAd shownAd = adCache.put(adUnitId, nativeAd);
                        loadingMap.put(adUnitId, false);

                        // Inflated with no parent so that it can become popup content later.
                        View adView = LayoutInflater.from(activity)
                                .inflate(R.layout.native_ad_banner, null);
                        bindData(adView, nativeAd);
                        viewCache.put(adUnitId, adView);

                        // Revenue is reported in micros, so 1500 micros is 0.0015 in the ad's
                        // currency.
                        nativeAd.setOnPaidEventListener(value ->
                                NativeAdsManager.SendRevenueToUnity(CB_BANNER_REVENUE, adUnitId, value.getValueMicros())
                        );

                        NativeAdsManager.SendToUnity(CB_BANNER_LOAD_SUCCESS, adUnitId);
                        // The new view replaces the popup content only if this unit is still the
                        // one showing. Otherwise it waits in viewCache for ShowAds.
                        if (isAttached && adUnitId.equals(currentAdUnitId)) {
                            swapCurrentView(activity, adUnitId);
                        }
                        // The ad that was on screen is freed once the fresh view has replaced it.
                        if (shownAd != null && shownAd != nativeAd) {
                            shownAd.destroy();
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            NativeAdsManager.SendToUnity(CB_BANNER_CLICKED, adUnitId);
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            // Clearing the flag lets the retry below start a new request.
                            loadingMap.put(adUnitId, false);
                            NativeAdsManager.SendToUnity(CB_BANNER_LOAD_FAILED, adUnitId);

                            if (isAttached && adUnitId.equals(currentAdUnitId)) {
                                // A failed refresh retries after 10 s rather than the configured
                                // period. The ad already on screen stays, since it was kept in the
                                // cache.
                                scheduleRefresh(adUnitId, 10000);
                            }
                        }
                    }).build();
            adLoader.loadAd(new AdRequest.Builder().build());
        });
    }

    /**
     * Does nothing if a banner is already attached or the unit has no loaded ad. A refreshSeconds
     * of 0 or less turns refresh off; for example, 45 gives a period of 45000 ms.
     */
    public static void ShowAds(String adUnitId, int refreshSeconds) {
        Activity activity = NativeAdsManager.activity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (isAttached) return;
            if (!adCache.containsKey(adUnitId)) return;
            // Rebinds the cached ad when it has no view, as when LoadAds cleared the view of an ad
            // that stayed cached because it was on screen.
            if (!viewCache.containsKey(adUnitId)) {
                NativeAd ad = adCache.get(adUnitId);
                if (ad == null) return;
                View adView = LayoutInflater.from(activity)
                        .inflate(R.layout.native_ad_banner, null);
                bindData(adView, ad);
                viewCache.put(adUnitId, adView);
            }
            currentAdView = viewCache.get(adUnitId);
            currentAdUnitId = adUnitId;
            currentRefreshMs = refreshSeconds > 0 ? refreshSeconds * 1000 : 0;

            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            // A view can have only one parent, so it is detached from any earlier container before
            // it becomes popup content.
            if (currentAdView.getParent() != null) {
                ((ViewGroup) currentAdView.getParent()).removeView(currentAdView);
            }
            popupWindow = new PopupWindow(
                    currentAdView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Because the popup is neither focusable nor outside-touchable, touches and keys
            // outside the banner still reach the activity. With clipping off, the popup may extend
            // past the screen edges.
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setClippingEnabled(false);

            View decor = activity.getWindow().getDecorView();
            popupWindow.showAtLocation(decor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

            isAttached = true;
            NativeAdsManager.SendToUnity(CB_BANNER_DISPLAYED, currentAdUnitId);
            // The first refresh is timed from the moment of display.
            if (currentRefreshMs > 0) {
                scheduleRefresh(adUnitId, currentRefreshMs);
            }
        });
    }

    /**
     * The isAttached check and the teardown run on the UI thread, after a show posted before them.
     */
    public static void HideAds() {
        Activity activity = NativeAdsManager.activity;
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (!isAttached) return;
            stopRefresh();
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            popupWindow = null;
            isAttached = false;
            currentAdView = null;
            // The id is saved before clearing so that the hidden event names the unit that was
            // shown. The caches are left as they are, so the same ad can be shown again.
            String prevId = currentAdUnitId;
            currentAdUnitId = "";
            currentRefreshMs = 0;
            NativeAdsManager.SendToUnity(CB_BANNER_HIDDEN, prevId);
        });
    }

    /**
     * Hides the banner if this unit is the one showing, then removes and destroys its cached ad
     * and drops its view.
     */
    public static void DestroyAds(String adUnitId) {
        if (isAttached && adUnitId.equals(currentAdUnitId)) {
            stopRefresh();
            HideAds();
        }
        NativeAd ad = adCache.remove(adUnitId);
        if (ad != null) ad.destroy();
        viewCache.remove(adUnitId);
    }

    /**
     * True from a successful load until the unit is reloaded or destroyed. A unit on screen stays
     * ready while it refreshes.
     */
    public static boolean IsAdReady(String adUnitId) {
        return adCache.containsKey(adUnitId);
    }

    /**
     * Each asset is registered with the NativeAdView only if the ad supplies it. The media view is
     * registered but kept hidden, so the banner shows only the icon, text and button. setNativeAd
     * comes last, after every asset view is set.
     */
    private static void bindData(View view, NativeAd nativeAd) {
        NativeAdView adView = view.findViewById(R.id.native_ad_view);
        ImageView ivIcon = view.findViewById(R.id.iv_app_icon);
        TextView tvAppName = view.findViewById(R.id.tv_appname);
        TextView tvAppDes = view.findViewById(R.id.id_app_des);
        Button btnCTA = view.findViewById(R.id.btn_cta);

        adView.setBackgroundColor(Color.WHITE);

        MediaView mediaView = view.findViewById(R.id.media_view);
        if (mediaView != null) {
            mediaView.setVisibility(View.GONE);
            adView.setMediaView(mediaView);
        }

        if (nativeAd.getHeadline() != null) {
            tvAppName.setText(nativeAd.getHeadline());
            adView.setHeadlineView(tvAppName);
        }
        if (nativeAd.getBody() != null) {
            tvAppDes.setText(nativeAd.getBody());
            adView.setBodyView(tvAppDes);
        }
        if (nativeAd.getIcon() != null) {
            ivIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.setIconView(ivIcon);
        }
        if (nativeAd.getCallToAction() != null) {
            btnCTA.setText(nativeAd.getCallToAction());
            adView.setCallToActionView(btnCTA);
        }
        adView.setNativeAd(nativeAd);
    }

    /**
     * Replaces any pending refresh with one that reloads the unit after delayMs.
     */
    private static void scheduleRefresh(String adUnitId, long delayMs) {
        stopRefresh();
        refreshRunnable = () -> {
            // Skips the reload if the banner was hidden, or another unit was shown, after
            // scheduling.
            if (!isAttached || !adUnitId.equals(currentAdUnitId)) return;

            LoadAds(adUnitId);
        };
        refreshHandler.postDelayed(refreshRunnable, delayMs);

    }

    /**
     * Does nothing when no refresh is pending.
     */
    private static void stopRefresh() {
        if (refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }
    }

    /**
     * Does nothing if the popup was closed before this runnable runs.
     */
    private static void swapCurrentView(Activity activity, String adUnitId) {
        activity.runOnUiThread(() -> {
            if (popupWindow == null || !popupWindow.isShowing()) return;
            View newView = viewCache.get(adUnitId);
            if (newView == null) return;

            if (newView.getParent() != null) {
                ((ViewGroup) newView.getParent()).removeView(newView);
            }

            // A showing popup ignores setContentView, so it is shown again with the new view.
            popupWindow.dismiss();
            popupWindow.setContentView(newView);
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            currentAdView = newView;
            // Each successful swap schedules the next refresh, so refresh runs as a chain: show,
            // timer, LoadAds, swap, timer.
            if (currentRefreshMs > 0) {
                scheduleRefresh(adUnitId, currentRefreshMs);
            }
        });
    }
}
