/*
 * Shows one native ad at a time in a full-width popup that fills the bottom half of the activity
 * window, with a close button that appears after a countdown. doLoad requests an ad on the UI
 * thread and caches the ad and its bound view per unit; failed loads retry after delays taken from
 * RETRY_DELAYS_SEC, at most MAX_RETRY times in a row. ShowAds opens the popup with the cached
 * view, then posts setupCloseButton, which places the close button and starts a CountDownTimer
 * stored as a tag on the view. closeAds, called from the button or CloseByUnity, dismisses the
 * popup, destroys the ad that was shown and loads a new one. Loads for the unit on screen are
 * skipped or dropped, so a new ad is fetched only after it closes.
 */
package com.lanralor.joyboynative;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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

public class NativeCollapse {

    /**
     * Event names passed to NativeAdsManager.SendToUnity with the ad unit id. The display-failed
     * event is sent whenever ShowAds refuses to show.
     */
    public static final String CB_LOAD_SUCCESS = "OnCollapseLoadSuccess";
    public static final String CB_LOAD_FAILED = "OnCollapseLoadFailed";
    public static final String CB_DISPLAYED = "OnCollapseDisplayedEvent";
    public static final String CB_HIDDEN = "OnCollapseHiddenEvent";
    public static final String CB_CLICKED = "OnCollapseClickedEvent";
    public static final String CB_REVENUE = "OnAdCollapsePaidEvent";
    public static final String CB_DISPLAY_FAILED = "OnCollapseAdFailedToDisplayEvent";

    /**
     * Equals the length of RETRY_DELAYS_SEC, so the index used in scheduleRetry stays in bounds.
     */
    private static final int MAX_RETRY = 6;

    private static final ConcurrentHashMap<String, NativeAd> adCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, View> viewCache = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Boolean> loadingMap = new ConcurrentHashMap<>();

    /**
     * retryCountMap counts the retries already scheduled for a unit and is reset on success or
     * once the limit is reached. hasShownMap marks units shown at least once; only those are
     * reloaded by closeAds.
     */
    private static final ConcurrentHashMap<String, Integer> retryCountMap = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Boolean> hasShownMap = new ConcurrentHashMap<>();

    /**
     * Each delay doubles: the first failure waits 15 s and the sixth waits 480 s.
     */
    private static final int[] RETRY_DELAYS_SEC = {15, 30, 60, 120, 240, 480};

    /**
     * State of the single popup slot, set only inside runnables posted to the UI thread.
     */
    static PopupWindow popupWindow = null;
    static View currentAdView = null;
    static boolean isAttached = false;

    private static String currentAdUnitId = "";
    /**
     * Countdown length in seconds for the close button. It is taken from the latest ShowAds and
     * read when setupCloseButton runs.
     */
    private static int currentCloseTime = 5;

    /**
     * Uses the main looper. retryRunnableMap keeps at most one pending retry per unit so that it
     * can be cancelled.
     */
    private static final Handler retryHandler = new Handler(Looper.getMainLooper());
    private static final ConcurrentHashMap<String, Runnable> retryRunnableMap = new ConcurrentHashMap<>();

    /**
     * Null or empty ids are ignored.
     */
    public static void LoadAds(String adUnitId) {
        if (adUnitId == null || adUnitId.length() == 0) return;
        doLoad(adUnitId);
    }

    /**
     * Refuses, sending the display-failed event, if a popup is attached, the unit has no loaded ad
     * or no activity is set.
     */
    public static void ShowAds(String adUnitId, int closeTime) {
        if (isAttached) {
            NativeAdsManager.SendToUnity(CB_DISPLAY_FAILED, adUnitId);
            return;
        }
        if (!adCache.containsKey(adUnitId)) {
            NativeAdsManager.SendToUnity(CB_DISPLAY_FAILED, adUnitId);
            return;
        }

        Activity activity = NativeAdsManager.activity;
        if (activity == null) {
            NativeAdsManager.SendToUnity(CB_DISPLAY_FAILED, adUnitId);
            return;
        }

        activity.runOnUiThread(() -> {
            // Checked again here, as an earlier show may have been posted before this one.
            if (isAttached) {
                NativeAdsManager.SendToUnity(CB_DISPLAY_FAILED, adUnitId);
                return;
            }
            // The unit is about to be shown, so its pending retry is dropped.
            cancelRetry(adUnitId);

            NativeAd ad = adCache.get(adUnitId);
            if (ad == null) {
                NativeAdsManager.SendToUnity(CB_DISPLAY_FAILED, adUnitId);
                return;
            }
            View adView = viewCache.get(adUnitId);
            if (adView == null) {
                adView = LayoutInflater.from(activity).inflate(R.layout.native_ad_collapse, null);
                bindData(adView, ad);
                viewCache.put(adUnitId, adView);
            }
            currentAdView = adView;
            currentAdUnitId = adUnitId;
            currentCloseTime = closeTime;
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            // The popup fills the width and half the display height, for example 1200 px on a
            // screen 2400 px tall.
            int screenH = activity.getResources().getDisplayMetrics().heightPixels;
            int popupHeight = screenH / 2;
            if (currentAdView.getParent() != null) {
                ((ViewGroup) currentAdView.getParent()).removeView(currentAdView);
            }
            popupWindow = new PopupWindow(
                    currentAdView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    popupHeight);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // Touches and keys outside the popup still reach the activity.
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            View decor = activity.getWindow().getDecorView();
            popupWindow.showAtLocation(decor, Gravity.BOTTOM, 0, 0);
            isAttached = true;
            hasShownMap.put(adUnitId, true);
            NativeAdsManager.SendToUnity(CB_DISPLAYED, currentAdUnitId);
            // Queued on the view, so it runs after this runnable returns.
            currentAdView.post(() -> setupCloseButton(activity, currentAdView, popupHeight));
        });
    }

    public static boolean IsAdReady(String adUnitId) {
        return adCache.containsKey(adUnitId);
    }

    /**
     * Entry point for the game to close the popup, doing the same as the close button.
     */
    public static void CloseByUnity() {
        closeAds();
    }

    /**
     * Starts a load unless one is in flight for the unit, no activity is set or the unit is on
     * screen.
     */
    private static void doLoad(String adUnitId) {
        if (Boolean.TRUE.equals(loadingMap.get(adUnitId))) return;

        Activity activity = NativeAdsManager.activity;
        if (activity == null) return;

        if (isAttached && adUnitId.equals(currentAdUnitId)) {
            Log.d(NativeAdsManager.TAG, "[Collapse] Skip load because ad is showing: " + adUnitId);
            return;
        }

        // Set before the post to the UI thread, so a second call made in between returns early.
        loadingMap.put(adUnitId, true);

        activity.runOnUiThread(() -> {
            AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                    .forNativeAd(nativeAd -> {
                        // A load that lands while this unit is on screen is dropped like one
                        // skipped above; closing the ad reloads anyway.
                        if (isAttached && adUnitId.equals(currentAdUnitId)) {
                            loadingMap.put(adUnitId, false);
                            nativeAd.destroy();
                            return;
                        }
                        // A success ends the retry sequence: the count goes back to 0 and any
                        // pending retry is cancelled.
                        retryCountMap.put(adUnitId, 0);
                        cancelRetry(adUnitId);

                        // Destroys the earlier ad for the unit. The identity check keeps the ad
                        // just stored from being destroyed.
                        NativeAd oldAd = adCache.put(adUnitId, nativeAd);
                        if (oldAd != null && oldAd != nativeAd) {
                            oldAd.destroy();
                        }

                        View adView = LayoutInflater.from(activity)
                                .inflate(R.layout.native_ad_collapse, null);
                        bindData(adView, nativeAd);
                        viewCache.put(adUnitId, adView);

                        // Revenue is reported in micros, so 1500 micros is 0.0015 in the ad's
                        // currency.
                        nativeAd.setOnPaidEventListener(value ->
                                NativeAdsManager.SendRevenueToUnity(CB_REVENUE, adUnitId, value.getValueMicros())
                        );

                        // Cleared only after the ad and view are cached, so IsAdReady is already
                        // true by the time success is reported.
                        loadingMap.put(adUnitId, false);
                        NativeAdsManager.SendToUnity(CB_LOAD_SUCCESS, adUnitId);
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdClicked() {
                            NativeAdsManager.SendToUnity(CB_CLICKED, adUnitId);
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError error) {
                            loadingMap.put(adUnitId, false);
                            NativeAdsManager.SendToUnity(CB_LOAD_FAILED, adUnitId);

                            // No retry for the unit on screen, because closeAds reloads it.
                            if (isAttached && adUnitId.equals(currentAdUnitId)) return;

                            scheduleRetry(adUnitId);
                        }
                    })
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        });
    }

    private static void scheduleRetry(String adUnitId) {
        // For example, on the third failure in a row count is 2, so the delay is 60 s and count
        // becomes 3. On the seventh failure count is 6, so retrying stops and the count resets,
        // and a later failure starts again at 15 s.
        int count = retryCountMap.getOrDefault(adUnitId, 0);

        if (count >= MAX_RETRY) {
            Log.w(NativeAdsManager.TAG, "[Collapse] " + adUnitId + " failed " + MAX_RETRY + " times, stop retry");
            retryCountMap.put(adUnitId, 0);
            return;
        }

        int delaySec = RETRY_DELAYS_SEC[count];
        retryCountMap.put(adUnitId, count + 1);

        cancelRetry(adUnitId);

        Runnable retryRunnable = () -> {
            // Skips the reload if the unit is on screen by the time the retry fires.
            if (isAttached && adUnitId.equals(currentAdUnitId)) return;

            doLoad(adUnitId);
        };
        retryRunnableMap.put(adUnitId, retryRunnable);
        retryHandler.postDelayed(retryRunnable, delaySec * 1000L);

    }

    /**
     * Does nothing when no retry is pending.
     */
    private static void cancelRetry(String adUnitId) {
        Runnable r = retryRunnableMap.remove(adUnitId);
        if (r != null) retryHandler.removeCallbacks(r);
    }

    /**
     * Shared by the close button and CloseByUnity.
     */
    static void closeAds() {
        Activity activity = NativeAdsManager.activity;
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            // Checked on the UI thread, so a close posted after a show finds it attached.
            if (!isAttached) return;

            // Stops the countdown so that its callbacks no longer change the discarded view.
            if (currentAdView != null) cancelCountdown(currentAdView);

            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }

            // The id is saved before the reset so that the hidden event and the cleanup below
            // refer to the closed unit.
            String prevId = currentAdUnitId;
            popupWindow = null;
            currentAdView = null;
            currentAdUnitId = "";
            isAttached = false;

            NativeAdsManager.SendToUnity(CB_HIDDEN, prevId);

            // A shown ad is never reused: its view and ad are dropped, and IsAdReady stays false
            // until the reload succeeds.
            viewCache.remove(prevId);
            NativeAd ad = adCache.remove(prevId);
            if (ad != null) ad.destroy();

            // ShowAds always sets this flag, so any closed ad is reloaded. doLoad no longer sees
            // the unit as attached, since isAttached was cleared above.
            if (Boolean.TRUE.equals(hasShownMap.get(prevId))) {
                doLoad(prevId);
            }
        });
    }

    private static void bindData(View view, NativeAd nativeAd) {
        // Every lookup is null-checked, so a layout that lacks an asset view still binds. Assets
        // the ad does not supply are hidden and not registered. Unlike the banner, media is shown
        // when the ad has it.
        if (view == null || nativeAd == null) return;

        NativeAdView adView = view.findViewById(R.id.native_ad_view);
        MediaView mediaView = view.findViewById(R.id.media_view);
        TextView title = view.findViewById(R.id.tv_appname);
        TextView desc = view.findViewById(R.id.id_app_des);
        ImageView icon = view.findViewById(R.id.iv_app_icon);
        Button cta = view.findViewById(R.id.btn_cta);

        if (adView == null) return;

        adView.setBackgroundColor(Color.WHITE);

        if (mediaView != null) {
            if (nativeAd.getMediaContent() != null) {
                mediaView.setMediaContent(nativeAd.getMediaContent());
                mediaView.setVisibility(View.VISIBLE);
                adView.setMediaView(mediaView);
            } else {
                mediaView.setVisibility(View.GONE);
            }
        }

        if (title != null) {
            if (nativeAd.getHeadline() != null) {
                title.setText(nativeAd.getHeadline());
                title.setVisibility(View.VISIBLE);
                adView.setHeadlineView(title);
            } else {
                title.setVisibility(View.GONE);
            }
        }

        if (desc != null) {
            if (nativeAd.getBody() != null) {
                desc.setText(nativeAd.getBody());
                desc.setVisibility(View.VISIBLE);
                adView.setBodyView(desc);
            } else {
                desc.setVisibility(View.GONE);
            }
        }

        if (icon != null) {
            if (nativeAd.getIcon() != null) {
                icon.setImageDrawable(nativeAd.getIcon().getDrawable());
                icon.setVisibility(View.VISIBLE);
                adView.setIconView(icon);
            } else {
                icon.setVisibility(View.GONE);
            }
        }

        if (cta != null) {
            if (nativeAd.getCallToAction() != null) {
                cta.setText(nativeAd.getCallToAction());
                cta.setVisibility(View.VISIBLE);
                adView.setCallToActionView(cta);
            } else {
                cta.setVisibility(View.GONE);
            }
        }
        // Registers the ad only after all asset views have been set.
        adView.setNativeAd(nativeAd);
    }

    /**
     * The close button is 32 dp square and sits 8 dp from the right edge. If the layout lacks its
     * container or button, the method returns and no countdown starts.
     */
    private static void setupCloseButton(Activity activity, View container, int popupHeight) {
        if (activity == null || container == null) return;
        float density = activity.getResources().getDisplayMetrics().density;

        int closeSize = (int) (32 * density);
        int marginRight = (int) (8 * density);
        int actualAdH = (int) (56 * density);
        // Places the centre of the close button 56 dp / 2 below the top of the popup. For example,
        // at density 3 with popupHeight 1200: 1200 - 84 - 48 = 1068 px. The value is clamped to 0
        // when the popup is shorter.
        int marginBottom = popupHeight - actualAdH / 2 - closeSize / 2;

        FrameLayout closeContainer = container.findViewById(R.id.fl_close_container);
        ImageButton btnClose = container.findViewById(R.id.btn_close);

        if (closeContainer == null || btnClose == null) return;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(closeSize, closeSize);
        lp.gravity = Gravity.BOTTOM | Gravity.END;
        lp.bottomMargin = Math.max(0, marginBottom);
        lp.rightMargin = marginRight;
        closeContainer.setLayoutParams(lp);

        // The countdown starts only after the button has been placed.
        startCountdown(container, currentCloseTime);

        btnClose.setOnClickListener(v -> closeAds());
    }

    /**
     * Shows the seconds left and hides the close button until the timer ends; a value of 0 or less
     * shows the button at once. Any earlier timer on the view is cancelled first.
     */
    static void startCountdown(View rootView, int seconds) {
        if (rootView == null) return;

        TextView tvCountdown = rootView.findViewById(R.id.tv_countdown);
        ImageButton btnClose = rootView.findViewById(R.id.btn_close);

        if (tvCountdown == null || btnClose == null) return;

        cancelCountdown(rootView);

        if (seconds <= 0) {
            tvCountdown.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
            return;
        }
        tvCountdown.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.GONE);

        CountDownTimer countDownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds rounded up: with 4998 ms left it shows 5, and with 1200 ms
                // left it shows 2.
                tvCountdown.setText(String.valueOf((int) (millisUntilFinished / 1000) + 1));
            }

            @Override
            public void onFinish() {
                tvCountdown.setVisibility(View.GONE);
                btnClose.setVisibility(View.VISIBLE);
            }
        }.start();

        // Stored under the close button's id as a key, so cancelCountdown can find the timer from
        // the root view alone.
        rootView.setTag(R.id.btn_close, countDownTimer);
    }

    /**
     * Cancels and clears the timer stored on the view, if there is one.
     */
    static void cancelCountdown(View rootView) {
        if (rootView == null) return;
        Object tag = rootView.getTag(R.id.btn_close);
        if (tag instanceof CountDownTimer) {
            ((CountDownTimer) tag).cancel();
            rootView.setTag(R.id.btn_close, null);
        }
    }
}
