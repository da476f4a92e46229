/*
 * Static bridge between a Unity game and AdMob native ads. Unity calls these methods to register
 * the host activity, initialize the Mobile Ads SDK, and load, check, show or hide each native
 * format, and each call is passed to the matching per-format class. SetUp must run first, because
 * it stores the activity and the receiving game object name that the loaders and every message
 * back to Unity read. Results go back to Unity as string messages through SendToUnity, which finds
 * the Unity player class by reflection and calls UnitySendMessage on the stored game object.
 */
package com.lanralor.joyboynative;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import org.json.JSONObject;

public class NativeAdsManager {
    static final int Z_AOA = 100;
    static final int Z_COLLAPSE = 1;
    static final int Z_FULL = 100;
    static final String TAG = "NativeAdsManager";

    /**
     * Host activity shared by all ad classes. It is volatile so a value written on one thread is
     * seen by callbacks posted to the UI thread.
     */
    static volatile Activity activity;
    /**
     * Name of the Unity game object that receives every SendToUnity message; it stays empty until
     * SetUp runs.
     */
    static volatile String callbackObj = "";

    /**
     * Guards InitAdmob, so a call made after the flag is set returns at once.
     */
    private static volatile boolean isAdMobInited = false;

    public static void DestroyNativeBanner(String adUnitId) {
        NativeBanner.DestroyAds(adUnitId);
    }

    public static void HideNativeBanner(String adUnitId) {
        NativeBanner.HideAds();
    }

    public static void HideNativeCollapse(String adUnitId) {
        NativeCollapse.CloseByUnity();
    }

    /**
     * Must follow SetUp, because it calls runOnUiThread on the stored activity, which throws
     * NullPointerException while that field is null.
     */
    public static void InitAdmob() {
        if (isAdMobInited) {
            return;
        }
        // MobileAds.initialize is posted to the UI thread, and the flag is set inside its
        // completion callback.
        activity.runOnUiThread(() -> {
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    isAdMobInited = true;
                    activity.runOnUiThread(() -> {
                    });
                }
            });
        });
    }

    public static boolean IsNativeAppOpenReady(String adUnitId) {
        return NativeAppOpen.IsAdReady(adUnitId);
    }

    public static boolean IsNativeBannerReady(String adUnitId) {
        return NativeBanner.IsAdReady(adUnitId);
    }

    public static boolean IsNativeCollapseReady(String adUnitId) {
        return NativeCollapse.IsAdReady(adUnitId);
    }

    public static boolean IsNativeFullScreenReady(String adUnitId) {
        return NativeFullScreen.IsAdReady(adUnitId);
    }

    public static boolean IsNativeInterReady(String adUnitId) {
        return NativeInter.IsAdReady(adUnitId);
    }

    public static boolean IsNativeRewardReady(String adUnitId) {
        return NativeReward.IsAdReady(adUnitId);
    }

    public static void LoadNativeAppOpen(String adUnitId) {
        NativeAppOpen.LoadAds(adUnitId);
    }

    public static void LoadNativeBanner(String adUnitId) {
        NativeBanner.LoadAds(adUnitId);
    }

    public static void LoadNativeCollapse(String adUnitId) {
        NativeCollapse.LoadAds(adUnitId);
    }

    /**
     * The extra int is not read, so this overload behaves exactly like the one-argument form.
     */
    public static void LoadNativeCollapse(String adUnitId, int ignored) {
        NativeCollapse.LoadAds(adUnitId);
    }

    public static void LoadNativeFullScreen(String adUnitId) {
        NativeFullScreen.LoadAds(adUnitId);
    }

    public static void LoadNativeInter(String adUnitId) {
        NativeInter.LoadAds(adUnitId);
    }

    public static void LoadNativeReward(String adUnitId) {
        NativeReward.LoadAds(adUnitId);
    }

    /**
     * Sends JSON shaped like {"adUnitId":"...","revenue":1500.0}, where the revenue is in micros
     * (1500 micros is 0.0015 currency units). Any exception is logged and not rethrown.
     */
    public static void SendRevenueToUnity(String revenueEvent, String adUnitId, double valueMicros) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("adUnitId", adUnitId);
            obj.put("revenue", valueMicros);
            SendToUnity(revenueEvent, obj.toString());
        } catch (Exception e) {
            Log.e(TAG, "SendRevenueToUnity failed: " + e.getMessage());
        }
    }

    /**
     * The method is static, so it is invoked with a null receiver. Any failure, such as the Unity
     * class not being present, is logged and swallowed, so ad callbacks that report through here
     * never throw.
     */
    public static void SendToUnity(String eventName, String value) {
        try {
            // Looked up by reflection so the Unity player classes are only needed at runtime
            Class<?> cls = Class.forName("com.unity3d.player.UnityPlayer");
            cls.getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, callbackObj, eventName, value);
            Log.d(TAG, "-> Unity [" + eventName + "] " + value);
        } catch (Exception e) {
            Log.e(TAG, "SendToUnity failed: " + e.getMessage());
        }
    }

    /**
     * The activity and callback object are stored before anything else reads them. Setup is then
     * confirmed to Unity by sending "success" under the caller's event name, posted to the UI
     * thread.
     */
    public static void SetUp(Activity act, String gameObjectName, String eventName) {
        activity = act;
        callbackObj = gameObjectName;
        activity.runOnUiThread(() -> SendToUnity(eventName, "success"));
        InitAdmob();
        isAdMobInited = true;
    }

    /**
     * closeTime is in seconds and uses the countdown layout; the overload below accepts layoutType
     * 1 for the store-then-close layout.
     */
    public static void ShowNativeAppOpen(String adUnitId, int closeTime) {
        NativeAppOpen.ShowAds(adUnitId, closeTime);
    }

    public static void ShowNativeAppOpen(String adUnitId, int closeTime, int layoutType) {
        NativeAppOpen.ShowAds(adUnitId, closeTime, layoutType);
    }

    public static void ShowNativeBanner(String adUnitId, int position) {
        NativeBanner.ShowAds(adUnitId, position);
    }

    public static void ShowNativeCollapse(String adUnitId, int position) {
        NativeCollapse.ShowAds(adUnitId, position);
    }

    public static void ShowNativeFullScreen(String adUnitId, int closeTime) {
        NativeFullScreen.ShowAds(adUnitId, closeTime);
    }

    public static void ShowNativeInter(String adUnitId, int closeTime) {
        NativeInter.ShowAds(adUnitId, closeTime);
    }

    public static void ShowNativeInter(String adUnitId, int closeTime, int layoutType) {
        NativeInter.ShowAds(adUnitId, closeTime, layoutType);
    }

    public static void ShowNativeReward(String adUnitId, int closeTime) {
        NativeReward.ShowAds(adUnitId, closeTime);
    }

    public static void ShowNativeReward(String adUnitId, int closeTime, int layoutType) {
        NativeReward.ShowAds(adUnitId, closeTime, layoutType);
    }
}
