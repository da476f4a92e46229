/*
 * Static entry point that sets up plugin renderers at most once per process. enableFacebookNetwork
 * must run before initialize for Audience Network to be set up. initialize then starts that SDK,
 * fetches a bidder token, writes it into the user ext buyeruids and registers the renderer. It
 * also instantiates, by reflection, any other listed renderer class found at runtime.
 * prepareAdRequest refreshes the token in the user ext before a request, but only once that chain
 * has finished.
 */
package com.lanrinex.mobile.pluginrenderers;

import android.content.Context;

import com.facebook.ads.AdSettings;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.prebid.mobile.LogUtil;
import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.TargetingParams;
import org.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRenderer;

public class PluginRenderers {

    private static final String TAG = "PluginRenderers";
    /**
     * Maps a bidder name to a renderer class name; the classes are loaded by name, so ones that
     * are absent at runtime are skipped silently.
     */
    private static final Map<String, String> RENDERER_BIDDERS =
            Map.of("moloco", "com.ascendxnow.mobile.pluginrenderers.moloco.MolocoPluginRenderer");
    /**
     * compareAndSet in initialize lets only the first call do work, even across threads; later
     * calls, with any context, do nothing.
     */
    private static final AtomicBoolean isInitialized = new AtomicBoolean();

    private static boolean hasFacebookRenderer = false;
    /**
     * Set from the token callback; until then prepareAdRequest leaves the user ext untouched.
     */
    private static boolean isFacebookSdkInitialized = false;

    public static void addTestDevice(String  hashedId) {
        // Calls made before enableFacebookNetwork are dropped rather than queued.
        if (hasFacebookRenderer) {
            AdSettings.addTestDevice(hashedId);
        }
    }

    public static void enableFacebookNetwork() {
        hasFacebookRenderer = true;
    }

    private static void initFacebookRenderer(Context context) {
        if (!hasFacebookRenderer) return;

        FacebookPBMPluginRenderer pluginRenderer = new FacebookPBMPluginRenderer();
        // Registration happens only after both the SDK init callback and the token callback have
        // run; the init status itself is not inspected.
        pluginRenderer.initialize(context, sdkInitializationStatus -> {
            LogUtil.debug(TAG, "AudienceNetworkAds initialized");
            FacebookSettings.getBidderToken(context, result -> {
                LogUtil.debug(TAG, "Attached FB bidder token successfully");
                TargetingParams.setUserExt(Utils.buildPrebidBuyerUid(
                        TargetingParams.getUserExt(),
                        FacebookSettings.getBidderName(),
                        result));
                isFacebookSdkInitialized = true;
                PrebidMobile.registerPluginRenderer(pluginRenderer);
            });
        });
    }

    private static void initOptionalRenderers(Context context) {
        for (Map.Entry<String, String> rendererBidder : RENDERER_BIDDERS.entrySet()) {
            String bidder = rendererBidder.getKey();
            String providerName = rendererBidder.getValue();
            try {
                Class<?> clazz = Class.forName(providerName);
                Object instance = clazz.getDeclaredConstructor().newInstance();
                // A class that does not implement the renderer interface is instantiated and then
                // ignored. Other failures are logged per bidder, so one bad entry does not stop
                // the loop.
                if (instance instanceof PrebidMobilePluginRenderer) {
                    ((PrebidMobilePluginRenderer) instance).initialize(context);
                }
            } catch (ClassNotFoundException ignored) {
                //no-op
            } catch (Exception exception) {
                LogUtil.warning(TAG, "Failed to init renderer for " + bidder + ": " + exception);
            }
        }
    }

    public static void initialize(Context context) {
        if (isInitialized.compareAndSet(false, true)) {
            initFacebookRenderer(context);
            initOptionalRenderers(context);
        }
    }

    public static void prepareAdRequest(Context context) {
        // Uses the single-argument getBidderToken and writes its result as the Audience Network
        // entry in buyeruids.
        if (hasFacebookRenderer && isFacebookSdkInitialized) {
            TargetingParams.setUserExt(Utils.buildPrebidBuyerUid(
                    TargetingParams.getUserExt(),
                    FacebookSettings.getBidderName(),
                    FacebookSettings.getBidderToken(context)));
        }
    }
}
