/*
 * Loads Google native ads per ad unit id, keeps one ready ad per unit, and shows it full screen in
 * NativeFullScreenActivity. LoadAds destroys any older cached ad and marks the unit as loading, so
 * repeated calls are dropped until the load succeeds or fails. Load results, clicks and revenue
 * are reported by event name through NativeAdsManager. ShowAds takes the ad out of the cache,
 * binds it into an inflated layout and stores the ad, view, unit id and close delay in static
 * fields, then starts the activity, which reads them and calls setupCloseButton. closeAds tears
 * all of that shared state down and sends the hidden event.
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

public class NativeFullScreen {
    static final String CB_FULLSCREEN_CLICKED = "OnNativeFullScreenClickedEvent";
    static final String CB_FULLSCREEN_DISPLAYED = "OnNativeFullScreenDisplayedEvent";
    /**
     * ShowAds sends this name directly, so unlike the others RegisterCallBack cannot replace it.
     */
    static final String CB_FULLSCREEN_DISPLAY_FAILED = "OnNativeFullScreenAdFailedToDisplayEvent";
    static final String CB_FULLSCREEN_HIDDEN = "OnNativeFullScreenHiddenEvent";
    static final String CB_FULLSCREEN_LOAD_FAILED = "OnNativeFullScreenLoadFailed";
    static final String CB_FULLSCREEN_LOAD_SUCCESS = "OnNativeFullScreenLoadSuccess";
    static final String CB_FULLSCREEN_REVENUE = "OnAdNativeFullScreenPaidEvent";
    /**
     * One ready ad per unit id; ShowAds and LoadAds remove the entry, so IsAdReady turns false
     * once an ad is shown or a reload starts.
     */
    private static final ConcurrentHashMap<String, NativeAd> adCache = new ConcurrentHashMap<>();
    /**
     * True while a request is in flight and set back to false on success or failure; entries are
     * never removed.
     */
    private static final ConcurrentHashMap<String, Boolean> loadingMap = new ConcurrentHashMap<>();

    /**
     * Read at the moment each event fires, so RegisterCallBack also changes the names used by
     * loads already in flight.
     */
    static String onLoadSuccess = CB_FULLSCREEN_LOAD_SUCCESS;
    static String onLoadedFailed = CB_FULLSCREEN_LOAD_FAILED;
    static String onOpened = CB_FULLSCREEN_DISPLAYED;
    static String onRevenue = CB_FULLSCREEN_REVENUE;
    static String onClose = CB_FULLSCREEN_HIDDEN;
    static String onClick = CB_FULLSCREEN_CLICKED;

    /**
     * Set by NativeFullScreenActivity once its dialog is showing and cleared on dismiss or
     * destroy; closeAds finishes this activity if it is still set.
     */
    static Activity currentActivity = null;
    static Dialog currentDialog = null;
    static View currentAdView = null;
    /**
     * Held from ShowAds until closeAds destroys it.
     */
    private static NativeAd adToShow = null;
    /**
     * Seconds before the close button appears, copied from ShowAds for setupCloseButton.
     */
    private static int currentCloseTime = 5;
    static String currentAdUnitId = "";

    public static boolean IsAdReady(final String adUnitId) {
        return adCache.containsKey(adUnitId);
    }

    public static void LoadAds(final String adUnitId) {
        // A unit with no entry counts as not loading, because get returns null.
        if(Boolean.TRUE.equals(loadingMap.get(adUnitId))) return;
        // Returns with no failure event when there is no activity.
        if(NativeAdsManager.activity == null) return;
        // Reloading a ready unit discards its ad, so IsAdReady stays false until the new load
        // succeeds.
        NativeAd previousAd = adCache.remove(adUnitId);
        if (previousAd != null) {
            previousAd.destroy();
        }
        // Set on the calling thread before posting, so a second call made before the UI runnable
        // runs is already dropped.
        loadingMap.put(adUnitId, true);

        Activity activity = NativeAdsManager.activity;
        activity.runOnUiThread(() -> {

            AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                    .forNativeAd(nativeAd -> {
                        // Cache the loaded ad
                        adCache.put(adUnitId, nativeAd);
                        loadingMap.put(adUnitId, false);

                        // Revenue is reported per ad in micros, under the unit id it was loaded
                        // for.
                        nativeAd.setOnPaidEventListener(adValue -> {
                            NativeAdsManager.SendRevenueToUnity(onRevenue, adUnitId, adValue.getValueMicros());
                        });

                        NativeAdsManager.SendToUnity(onLoadSuccess, adUnitId);
                    })
                    .withAdListener(new AdListener() {
                     @Override
                     public void onAdClicked() {
                         NativeAdsManager.SendToUnity(onClick, adUnitId);
                     }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // Clearing the flag lets a later LoadAds retry this unit.
                            loadingMap.put(adUnitId, false);
                            NativeAdsManager.SendToUnity(onLoadedFailed, adUnitId);
                        }
                    })
                    .build();

            adLoader.loadAd(new AdRequest.Builder().build());
        });
    }

    public static void RegisterCallBack(String onLoadedFailed, String onLoadSuccess
            , String onOpened, String onClose, String onClick, String onRevenue) {
        NativeFullScreen.onLoadedFailed = onLoadedFailed;
        NativeFullScreen.onLoadSuccess = onLoadSuccess;
        NativeFullScreen.onOpened = onOpened;
        NativeFullScreen.onClose = onClose;
        NativeFullScreen.onClick = onClick;
        NativeFullScreen.onRevenue = onRevenue;
    }

    /**
     * Example: density 3.0 and a 72 px status bar give a 108 px square, a top margin of 72 + 36 =
     * 108 px and a right margin of 36 px. If the status bar dimension is not found, getIdentifier
     * returns 0 and only the 12 dp margin applies.
     */
    static void SetPositionButtonClose(Activity activity, View adView) {
        int statusBarHeight = 0;
        int statusBarId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(statusBarId);
        }
        float density = activity.getResources().getDisplayMetrics().density;
        int baseMargin = (int) (12 * density);
        FrameLayout closeContainer = adView.findViewById(R.id.fl_close_container);
        int size = (int)(36 * density);
        FrameLayout.LayoutParams lpPx = new FrameLayout.LayoutParams(size, size);
        lpPx.gravity = Gravity.TOP | Gravity.END;
        lpPx.topMargin = statusBarHeight + baseMargin;
        lpPx.rightMargin = baseMargin;
        closeContainer.setLayoutParams(lpPx);
    }

    public static void ShowAds(final String adUnitId, final int closeTime) {
        if (!adCache.containsKey(adUnitId)) {
            NativeAdsManager.SendToUnity(CB_FULLSCREEN_DISPLAY_FAILED, adUnitId);
            return;
        }
        if(NativeAdsManager.activity == null) {
            NativeAdsManager.SendToUnity(CB_FULLSCREEN_DISPLAY_FAILED, adUnitId);
            return;
        }

        Activity activity = NativeAdsManager.activity;
        activity.runOnUiThread(() -> {
            // Checked again on the UI thread, since another ShowAds or LoadAds may have emptied
            // the entry after the check above.
            NativeAd ad = adCache.remove(adUnitId);
            if (ad == null) {
                NativeAdsManager.SendToUnity(CB_FULLSCREEN_DISPLAY_FAILED, adUnitId);
                return;
            }
            adToShow = ad;
            currentCloseTime = closeTime;
            currentAdUnitId = adUnitId;

            // Inflated without a parent; the activity gives it MATCH_PARENT before putting it in
            // the dialog.
            View adView = LayoutInflater.from(activity).inflate(R.layout.native_ad_fullscreen, null);
            currentAdView = adView;

            // Bound before the activity starts, so the activity only has to attach the finished
            // view.
            bindData(adView, adToShow);

            Intent intent = new Intent(activity, NativeFullScreenActivity.class);
            // Required when starting an activity from a context that may not be an activity task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activity, intent);
        });
    }

    /**
     * Each optional asset is filled and registered only when the ad has it; missing assets keep
     * the layout defaults and are not registered. setNativeAd runs last, after the asset views are
     * registered.
     */
    private static void bindData(View adView, NativeAd nativeAd) {
            NativeAdView nativeAdView = adView.findViewById(R.id.native_ad_view);

            MediaView mediaView = adView.findViewById(R.id.media_view);
            TextView tvAppName = adView.findViewById(R.id.tv_appname);
            TextView tvBody = adView.findViewById(R.id.id_app_des);
            ImageView ivIcon = adView.findViewById(R.id.iv_app_icon);
            Button btnCta = adView.findViewById(R.id.btn_cta);
            nativeAdView.setMediaView(mediaView);

            if (nativeAd.getHeadline() != null) {
                tvAppName.setText(nativeAd.getHeadline());
                nativeAdView.setHeadlineView(tvAppName);
            }
            if (nativeAd.getBody() != null) {
                tvBody.setText(nativeAd.getBody());
                nativeAdView.setBodyView(tvBody);
            }
            if (nativeAd.getIcon() != null) {
                ivIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
                nativeAdView.setIconView(ivIcon);
            }
            if (nativeAd.getCallToAction() != null) {
                btnCta.setText(nativeAd.getCallToAction());
                nativeAdView.setCallToActionView(btnCta);
            }

            if (nativeAd.getMediaContent() != null) {
                mediaView.setMediaContent(nativeAd.getMediaContent());
            }

            nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * startCountdown stores the timer as a view tag keyed by the btn_close id.
     */
    static void cancelCountdown(View adView) {
        Object tag = adView.getTag(R.id.btn_close);
        if (tag instanceof CountDownTimer) {
            ((CountDownTimer) tag).cancel();
        }
    }

    /**
     * Runs on the UI thread. The timer is cancelled first so its onFinish cannot touch the view
     * after teardown, and the view is detached before the ad is destroyed. The dialog's dismiss
     * listener in the activity also finishes the activity, so either path ends it.
     */
    static void closeAds() {
        if(NativeAdsManager.activity == null) return;
        Activity activity = NativeAdsManager.activity;
        activity.runOnUiThread(() -> {
            if (currentAdView != null) {
                cancelCountdown(currentAdView);
            }

            if(currentAdView != null && currentAdView.getParent() != null) {
                ((ViewGroup)currentAdView.getParent()).removeView(currentAdView);
            }

            if(adToShow != null) {
                adToShow.destroy();
                adToShow = null;
            }

            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();  // close the dialog
                currentDialog = null;
            }
            if (currentActivity != null && !currentActivity.isDestroyed()) {
                currentActivity.finish();
                currentActivity = null;
            }
            currentAdView = null;
            // Sent even when nothing was showing, in which case the unit id is empty.
            NativeAdsManager.SendToUnity(onClose, currentAdUnitId);
            currentAdUnitId = "";
        });
    }

    public static void startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");

        // A null intent is ignored, not passed on.
        if (intent == null) return;

        activity.startActivity(intent);
    }

    /**
     * Called by the activity after its dialog is shown; the close button only becomes visible when
     * the countdown ends.
     */
    static void setupCloseButton(Activity activity, View adView) {
        NativeFullScreen.SetPositionButtonClose(activity, adView);
        NativeFullScreen.startCountdown(adView, NativeFullScreen.currentCloseTime);

        ImageButton btnClose = adView.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(v -> {
            NativeFullScreen.closeAds();
        });
    }

    static void startCountdown(View adView, int durationSecond) {
        TextView tvCountDown = adView.findViewById(R.id.tv_countdown);
        ImageButton btnClose = adView.findViewById(R.id.btn_close);

        tvCountDown.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.GONE);

        // Example: closeTime 5 gives 5000 ms with a tick each second; about 4990 ms left shows 4 +
        // 1 = 5 and about 990 ms shows 1, so the display never reaches 0. A closeTime of 0 or less
        // finishes at once and shows the button.
        CountDownTimer timer = new CountDownTimer(durationSecond * 1000L, 1000) {
            @Override
            public void onFinish() {
                tvCountDown.setVisibility(View.GONE);
                btnClose.setVisibility(View.VISIBLE);
            }
            @Override
            public void onTick(long millisUntilFinished) {
                tvCountDown.setText(String.valueOf((millisUntilFinished / 1000) + 1));
            }
        }.start();
        // Kept on the view so cancelCountdown can stop this timer later.
        adView.setTag(R.id.btn_close, timer);
    }
}
