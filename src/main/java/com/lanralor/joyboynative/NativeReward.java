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

/**
 * Loads at most one native ad per ad unit id, shows it full screen through NativeRewardActivity
 * and reports each step to SendToUnity by the CB_ event names. The show state is held in static
 * fields, so only one reward ad is tracked at a time.
 */
public class NativeReward {
    public static final String CB_REWARD_LOAD_SUCCESS     = "OnRewardLoadSuccess";
    public static final String CB_REWARD_LOAD_FAILED      = "OnRewardLoadFailed";
    public  static final String CB_REWARD_REVENUE     = "OnAdRewardPaidEvent";
    public static final String CB_REWARD_DISPLAYED        = "OnRewardDisplayedEvent";
    public static final String CB_REWARD_DISPLAY_FAILED   = "OnRewardAdFailedToDisplayEvent";
    public static final String CB_REWARD_RECEIVED         = "OnRewardReceivedEvent"; // reward granted
    public static final String CB_REWARD_HIDDEN           = "OnRewardHiddenEvent";
    public static final String CB_REWARD_CLICKED          = "OnRewardClickedEvent";

    /**
     * At most one loaded, not yet shown ad per unit id.
     */
    private static final ConcurrentHashMap<String, NativeAd> adCache = new ConcurrentHashMap<>();
    /**
     * True only while a request is in flight. It is cleared on both load success and load failure.
     */
    private static final ConcurrentHashMap<String, Boolean> loadingMap = new ConcurrentHashMap<>();
        public static boolean IsAdReady(String adUnitId) {
        return adCache.containsKey(adUnitId);
    }

    static Activity  currentActivity  = null;  // Activity riêng chứa ad (NativeRewardActivity)
    static Dialog currentDialog = null;
     // View ad đang hiển thị
    static View currentAdView = null;
    private static NativeAd adToShow = null;
    private static int currentCloseTime    = 5;
    private static int currentLayoutType   = 0; // 0=layout_1, 1=layout_2
    /**
     * Reset to false in ShowAds for every show. grantRewardOnce then lets only the first of the
     * store click, the timer or the zero-second path send the reward.
     */
    private static boolean currentRewardGranted = false;
    public static String currentAdUnitId = "";

    private static final int LAYOUT_COUNTDOWN_CLOSE     = 0; // native_ad_reward.xml
    private static final int LAYOUT_STORE_THEN_CLOSE    = 1; // native_ad_reward_store_then_close.xml


    /**
     * A duplicate call while the unit is loading is ignored. With no activity it returns without
     * sending any callback.
     */
    public static void LoadAds(String adUnitId) {

        if(Boolean.TRUE.equals(loadingMap.get(adUnitId))){ // If ad is already loading, do nothing
            return;
        }

        if (NativeAdsManager.activity == null) {
            return;
        }

            // Calling LoadAds again discards and destroys an ad that was already ready for this
            // unit.
            NativeAd oldAd = adCache.remove(adUnitId);

            if (oldAd != null) {
                oldAd.destroy();
            }
        // The flag is set before the UI-thread post, so a second call made before the loader
        // starts is still ignored.
        loadingMap.put(adUnitId, true);
        Activity activity = NativeAdsManager.activity;
        activity.runOnUiThread(() -> {
            AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                    .forNativeAd(nativeAd -> {
                        // The ad is cached before the success event, so IsAdReady is already true
                        // when the callback arrives.
                        adCache.put(adUnitId, nativeAd);
                        loadingMap.put(adUnitId, false);
                        // The value is in micros. For example, 1500 is 0.0015 of the currency
                        // unit.
                        nativeAd.setOnPaidEventListener(adValue ->
                                NativeAdsManager.SendRevenueToUnity(
                                        CB_REWARD_REVENUE,
                                        adUnitId,
                                        adValue.getValueMicros()));
                        NativeAdsManager.SendToUnity(CB_REWARD_LOAD_SUCCESS, adUnitId);
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError error) {
                            loadingMap.put(adUnitId, false);
                            NativeAdsManager.SendToUnity(CB_REWARD_LOAD_FAILED, adUnitId);
                        }
                        @Override
                        public void onAdClicked() {
                            NativeAdsManager.SendToUnity(CB_REWARD_CLICKED,adUnitId);
                        }
                    })
                    .build();
            adLoader.loadAd(new AdRequest.Builder().build());
        });
    }

    /**
     * Sizes are dp times density, cut to int. With density 2.75 and a 66 px status bar, 12dp is 33
     * px and the top margin is 99 px. The box is 99x99 px, or 308x99 px for layout 1. Without a
     * status bar dimen the top margin is just 12dp.
     */
    static void SetPositionButtonClose(Activity activity, View adView) {
        float density = activity.getResources().getDisplayMetrics().density;
        int statusBarHeight = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }

        int spacing12 = (int)(12 * density);
        int size36 = (int)(36 * density);
        // layout store_then_close = 112dp, các layout khác = 36dp (vuông)
        int width = (currentLayoutType == LAYOUT_STORE_THEN_CLOSE) ? (int)(112 * density) : size36;
        int height = size36;

        FrameLayout flContainer = adView.findViewById(R.id.fl_close_container);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.TOP | Gravity.END;
        params.topMargin = statusBarHeight + spacing12;
        params.rightMargin = spacing12;
        flContainer.setLayoutParams(params);
    }

    public static void ShowAds(String adUnitId, int closeTime) {
        ShowAds(adUnitId, closeTime, LAYOUT_COUNTDOWN_CLOSE);
    }

    /**
     * Any layoutType other than 1 falls back to the countdown layout.
     */
    public static void ShowAds(String adUnitId, int closeTime, int layoutType) {
        if (!adCache.containsKey(adUnitId)) {
            NativeAdsManager.SendToUnity(CB_REWARD_DISPLAY_FAILED, adUnitId);
            return;
        }


        if(NativeAdsManager.activity == null) {
            NativeAdsManager.SendToUnity(CB_REWARD_DISPLAY_FAILED, adUnitId);
            return;
        }
        Activity activity = NativeAdsManager.activity;
        activity.runOnUiThread(() -> {
            // Taking the ad out of the cache means the same ad cannot be shown twice, and
            // IsAdReady returns false from here on. This ad now belongs to adToShow and is
            // destroyed in closeAds. The cache is checked again here because another call can take
            // the ad between the earlier check and this runnable.
            NativeAd ad = adCache.remove(adUnitId);
            if (ad == null) {
                NativeAdsManager.SendToUnity(CB_REWARD_DISPLAY_FAILED, adUnitId);
                return;
            }
            adToShow = ad;
            currentCloseTime  = closeTime;
            currentLayoutType = layoutType;
            currentRewardGranted = false;
            currentAdUnitId = adUnitId;

            // Chọn layout theo layoutType
            int layoutRes;
            if (layoutType == LAYOUT_STORE_THEN_CLOSE) {
                layoutRes = R.layout.native_ad_reward_store_then_close;
            } else {
                layoutRes = R.layout.native_ad_reward; // layout_1 mặc định
            }

            LayoutInflater inflater = LayoutInflater.from(activity);
            // The view is inflated with no parent. NativeRewardActivity later gives it
            // match-parent params and puts it in a dialog.
            currentAdView = inflater.inflate(layoutRes, null);
            bindData(currentAdView, adToShow);

            // NativeRewardActivity reads currentAdView in onCreate, so the view must be inflated
            // and bound before this start.
            Intent intent = new Intent(activity, NativeRewardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activity,intent);
        });
    }
    /**
     * Each asset view is registered only when the ad has that asset. setNativeAd comes last so the
     * SDK sees all registered views.
     */
    private static void bindData(View adView, NativeAd nativeAd) {
        NativeAdView nativeAdView = adView.findViewById(R.id.native_ad_view);
        MediaView mediaView   = adView.findViewById(R.id.media_view);
        TextView appName      = adView.findViewById(R.id.tv_appname);
        TextView appDesc      = adView.findViewById(R.id.id_app_des);
        ImageView appIcon     = adView.findViewById(R.id.iv_app_icon);
        Button btnCta         = adView.findViewById(R.id.btn_cta);

        nativeAdView.setMediaView(mediaView);

        // Headline
        if (nativeAd.getHeadline() != null) {
            appName.setText(nativeAd.getHeadline());
            nativeAdView.setHeadlineView(appName);
        }
        // Body
        if (nativeAd.getBody() != null) {
            appDesc.setText(nativeAd.getBody());
            nativeAdView.setBodyView(appDesc);
        }
        // Icon
        if (nativeAd.getIcon() != null) {
            appIcon.setImageDrawable(nativeAd.getIcon().getDrawable());
            nativeAdView.setIconView(appIcon);
        }
        // CTA
        if (nativeAd.getCallToAction() != null) {
            btnCta.setText(nativeAd.getCallToAction());
            nativeAdView.setCallToActionView(btnCta);
        }
        // MediaContent
        if (nativeAd.getMediaContent() != null) {
            mediaView.setMediaContent(nativeAd.getMediaContent());
        }
        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * The order matters. The timer is cancelled first so onFinish cannot grant or change views
     * after teardown. Then the view is detached, the ad is destroyed, and the dialog and activity
     * are closed. The hidden event uses currentAdUnitId before it is cleared. It is sent whether
     * or not the reward was granted. With no activity nothing runs, and no hidden event is sent.
     */
    static void closeAds() {
        Activity closeActivity = NativeAdsManager.activity;
        if (closeActivity == null) return;
        closeActivity.runOnUiThread(() -> {

            if (currentAdView != null) cancelCountdown(currentAdView);
            // Remove ad view khỏi parent
            if (currentAdView != null && currentAdView.getParent() != null) {
                ((android.view.ViewGroup) currentAdView.getParent()).removeView(currentAdView);
            }
            currentAdView = null;

            // Destroy ad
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

            // Gửi callback Hidden cho Unity
            NativeAdsManager.SendToUnity(CB_REWARD_HIDDEN, currentAdUnitId);
            currentAdUnitId = "";

        });
    }

    /**
     * Logs on every call and returns without starting anything when intent is null.
     */
    public static void startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }

    /**
     * Setup nút close/store theo layout:
     *
     * layout_1 (layoutType: 0, layoutRes: native_ad_reward):
     *   - btn_close + tv_countdown, cùng vị trí
     *   - Đếm ngược: hiện countdown, ẩn nút close, hết giờ thì hiện nút close + grantReward
     *
     * layout_2 (layoutType: 1, layoutRes: native_ad_reward_store_then_close):
     *   - btn_open_store + btn_close, cùng vị trí
     *   - Mặc định show nút "Mở cửa hàng", ẩn nút đóng
     *   - Bấm vào btn_open_store → btn_cta được bấm, hủy timer, nút đóng hiện NGAY, grantReward ngay
     *   - Nếu không bấm → sau closeTime giây thì ẩn nút store, hiện nút đóng + grantReward
     */
    static void setupCloseButton(Activity activity, View adView) {
        // Must run after the view is in the dialog. Both layouts wire close to closeAds and differ
        // only in their timer.
        SetPositionButtonClose(activity, adView);

        if (currentLayoutType == LAYOUT_STORE_THEN_CLOSE) {
            // layout_2: mặc định mở store, ẩn close, timer mới chạy
            ImageButton btnClose     = adView.findViewById(R.id.btn_close);
            btnClose.setOnClickListener(v -> closeAds());
            // sau closeTime giây: ẩn nút store, hiện nút đóng + grantReward
            startStoreThenCloseTimer(adView, currentCloseTime);
        } else {
            // layout_1: ẩn btn_close, show countdown, sau khi hết thì show nút close
            ImageButton btnClose = adView.findViewById(R.id.btn_close);
            btnClose.setOnClickListener(v -> closeAds());
            startCountdown(adView, currentCloseTime);
        }
    }
    static void startCountdown(View adView, int seconds) {
        final TextView tvCountdown = adView.findViewById(R.id.tv_countdown);
        final ImageButton btnClose = adView.findViewById(R.id.btn_close);
        // The id is captured so the reward goes to the unit that was shown, even after closeAds
        // clears currentAdUnitId.
        final String capturedAdUnitId = currentAdUnitId;

        // Mặc định: hiện countdown, ẩn nút close
        tvCountdown.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.GONE);

        // Tránh countdown âm: nếu seconds <= 0 thì xem như đã hết
        if (seconds <= 0) {
            tvCountdown.setVisibility(View.GONE);
            btnClose.setVisibility(View.VISIBLE);
            grantRewardOnce(capturedAdUnitId);
            return;
        }

        // Multiplying by 1000L keeps the duration in long, so a large seconds value does not
        // overflow int.
        final android.os.CountDownTimer timer = new android.os.CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // This shows whole seconds left, rounded up. With 5 s, a tick at 4990 ms shows 5
                // and one at 800 ms shows 1.
                tvCountdown.setText(String.valueOf((int) (millisUntilFinished / 1000L) + 1));
            }
            @Override
            public void onFinish() {
                tvCountdown.setVisibility(View.GONE);
                btnClose.setVisibility(View.VISIBLE);
                // Tới đây tức là user đã xem hết quảng cáo -> trao thưởng
                grantRewardOnce(capturedAdUnitId);
            }
        }.start();
        // Both layouts store their timer under the btn_close key, so cancelCountdown finds either
        // one.
        adView.setTag(R.id.btn_close, timer);
    }
    /**
     * layout_2: mặc định hiện nút "Mở cửa hàng",
     * ẩn nút đóng.
     *  - Bấm "Mở cửa hàng" → tự động click btn_cta, hủy timer,
     *    hiện nút đóng NGAY, grantReward ngay.
     *  - Nếu không bấm → hết closeTime thì ẩn nút store, hiện nút đóng + grantReward.
     *
     * Tay đôi grantReward được bảo vệ bởi cờ currentRewardGranted đảm bảo
     * chỉ callback một lần (xem grantRewardOnce ở dưới).
     */
    static void startStoreThenCloseTimer(View adView, int seconds) {
        final ImageButton btnOpenStore = adView.findViewById(R.id.btn_open_store);
        final ImageButton btnClose     = adView.findViewById(R.id.btn_close);
        final Button btnCta = adView.findViewById(R.id.btn_cta);
        final String capturedAdUnitId = currentAdUnitId;

        // Mặc định: hiện nút mở store, ẩn nút đóng
        btnOpenStore.setVisibility(View.VISIBLE);
        btnClose.setVisibility(View.GONE);

        // btn_cta is the registered call-to-action view, so the click goes through the ad. The
        // timer is then cancelled and the reward granted.
        btnOpenStore.setOnClickListener(v -> {
            if(btnCta != null){
                btnCta.performClick();
            }
            showCloseImmediately(adView);
            grantRewardOnce(capturedAdUnitId);
        });

        if (seconds <= 0) {
            showCloseImmediately(adView);
            grantRewardOnce(capturedAdUnitId);
            return;
        }

        final android.os.CountDownTimer timer = new android.os.CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {

            }
            @Override
            public void onFinish() {
                // Tới giờ mà user chưa bấm store -> vẫn xem như xem hết quảng cáo
                showCloseImmediately(adView);
                grantRewardOnce(capturedAdUnitId);
            }
        }.start();
        adView.setTag(R.id.btn_close, timer);
    }

    /**
     * Hủy timer, ẩn nút mở store, hiện nút đóng ngay.
     */
    static void showCloseImmediately(View adView) {
        cancelCountdown(adView);
        ImageButton btnOpenStore = adView.findViewById(R.id.btn_open_store);
        ImageButton btnClose     = adView.findViewById(R.id.btn_close);
        if (btnOpenStore != null) btnOpenStore.setVisibility(View.GONE);
        if (btnClose != null) btnClose.setVisibility(View.VISIBLE);
    }

    /**
     * Hủy timer lưu trong adView (CountDownTimer của layout_1 hoặc CountDownTimer của store).
     */
    static void cancelCountdown(View adView) {
        Object tag = adView.getTag(R.id.btn_close);
        if (tag instanceof android.os.CountDownTimer) {
            ((android.os.CountDownTimer) tag).cancel();
        }
    }

    /**
     * Gọi callback OnRewardReceivedEvent CHỈ MỘT LẦN cho mỗi lần hiển thị.
     * Dùng cờ currentRewardGranted để chặn cả hai đường (store ngay / timer).
     */
    static void grantRewardOnce(String capturedAdUnitId) {
        if (currentRewardGranted) return;
        currentRewardGranted = true;
        NativeAdsManager.SendToUnity(CB_REWARD_RECEIVED, capturedAdUnitId);
    }

}
