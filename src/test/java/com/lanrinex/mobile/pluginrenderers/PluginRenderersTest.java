/*
 * Tests the plug-in renderer that PluginRenderers registers with the Prebid SDK. A local HTTP
 * server records the paths of the win, impression, click and billing URLs carried by the bids.
 * Each test builds a bid response pointing at that server and drives the banner or interstitial
 * path with proxy listeners that log callbacks into events. It then asserts on the callback order
 * and on the paths in hits. Tracking requests arrive on server threads, so hits is a concurrent
 * set and await() polls it while running the main looper.
 */
package com.lanrinex.mobile.pluginrenderers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.TargetingParams;
import org.prebid.mobile.api.data.AdFormat;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface;
import org.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRenderer;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;
import org.prebid.mobile.rendering.bidding.listeners.DisplayViewListener;
import org.prebid.mobile.rendering.models.openrtb.bidRequests.Ext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginRenderersTest {
    /**
     * Minimal markup the renderer accepts; the bad-bid test uses text that is not JSON instead.
     */
    private static final String ADM = "{\"placement_id\":\"p1\"}";
    /**
     * Written by the server's handler threads and read on the test thread, so it must be
     * concurrent.
     */
    private final Set<String> hits = ConcurrentHashMap.newKeySet();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String url;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI().getPath());
            // A length of -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds 10 ms apart, about five seconds, running main-looper tasks each round
        // because callbacks may be posted there.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The final check turns a timeout into a test failure rather than a silent return.
        assertTrue(condition.getAsBoolean());
    }

    /** Initialises once per process, then waits for the registered renderer. */
    static PrebidMobilePluginRenderer renderer(Activity activity) throws InterruptedException {
        PluginRenderers.enableFacebookNetwork();
        PluginRenderers.initialize(activity.getApplication());
        // Registration may finish after initialize returns, so it is awaited.
        await(() -> PrebidMobile.getPluginRenderer("facebook") != null);
        return PrebidMobile.getPluginRenderer("facebook");
    }

    <T> T recorder(Class<T> type) {
        // Each call is logged by method name, with ":" and the AdException type added when the
        // first argument is an AdException, for example "onAdFailed:" followed by SERVER_ERROR;
        // every method returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            boolean error = args != null && args[0] instanceof AdException;
            events.add(method.getName() + (error ? ":" + ((AdException) args[0]).getType() : ""));
            return null;
        }));
    }

    BidResponse response(String adm) throws Exception {
        // Each tracking URL points at the local server, so the path that lands in hits shows which
        // event fired.
        JSONObject events = new JSONObject().put("win", url + "/win").put("imp", url + "/imp").put("click", url + "/click");
        JSONObject prebid = new JSONObject().put("targeting", new JSONObject().put("hb_pb", "1.50")).put("events", events);
        JSONObject bid = new JSONObject().put("id", "b1").put("price", 1.5).put("adm", adm).put("burl", url + "/bill")
                .put("ext", new JSONObject().put("prebid", prebid));
        JSONArray seatBids = new JSONArray().put(new JSONObject().put("bid", new JSONArray().put(bid)));
        // One seat with one bid at 1.5; hb_pb carries the same price as a targeting string.
        return new BidResponse(new JSONObject().put("seatbid", seatBids).toString());
    }

    static AdUnitConfiguration config(AdFormat format, boolean rewarded) {
        AdUnitConfiguration config = new AdUnitConfiguration();
        config.setAdFormat(format);
        config.setRewarded(rewarded);
        return config;
    }

    static JSONObject buyerUids() throws Exception {
        // This throws JSONException if no buyeruids object has been written into user.ext.prebid.
        return TargetingParams.getUserExt().getJsonObject().getJSONObject("prebid").getJSONObject("buyeruids");
    }

    @Test
    public void initializeRegistersRendererAndBuyerUid() throws Exception {
        renderer(activity);
        // A token longer than ten characters shows that a real bidder token was written.
        assertTrue(buyerUids().getString("audienceNetwork").length() > 10);

        Ext own = Utils.buildPrebidBuyerUid(null, "other", "x");
        TargetingParams.setUserExt(own);
        // prepareAdRequest must add its token next to the ids the app set, keeping "other", while
        // the caller's Ext object stays unchanged, as the last assertion checks.
        PluginRenderers.prepareAdRequest(activity);
        assertEquals("x", buyerUids().getString("other"));
        assertEquals(FacebookSettings.getBidderToken(activity), buyerUids().getString("audienceNetwork"));
        assertEquals("{\"prebid\":{\"buyeruids\":{\"other\":\"x\"}}}", own.getJsonObject().toString());
    }

    @Test
    public void bannerLoadsLogsImpressionOnceAttachedAndTracksClick() throws Exception {
        PrebidMobilePluginRenderer renderer = renderer(activity);
        AdUnitConfiguration config = config(AdFormat.BANNER, false);
        assertTrue(renderer.isSupportRenderingFor(config));

        View view = renderer.createBannerAdView(activity, recorder(DisplayViewListener.class), null, config, response(ADM));
        // Only onAdLoaded is expected until the view is attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onAdLoaded"), events);

        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        // Attaching is expected to fire onAdDisplayed and onAdImpression, and the click then fires
        // onAdClicked, all before the assertion with no idle in between.
        view.performClick();
        assertEquals(List.of("onAdLoaded", "onAdDisplayed", "onAdImpression", "onAdClicked"), events);
        // Tracking requests go out asynchronously, so they are awaited rather than asserted at
        // once.
        await(() -> hits.containsAll(List.of("/imp", "/click")));
    }

    @Test
    public void interstitialAndRewardedShowAndClose() throws Exception {
        PrebidMobilePluginRenderer renderer = renderer(activity);
        // The same flow runs plain, then rewarded; clearing events each pass checks each list on
        // its own.
        for (boolean rewarded : new boolean[]{false, true}) {
            events.clear();
            AdUnitConfiguration config = config(AdFormat.INTERSTITIAL, rewarded);
            BidResponse response = response(ADM);
            PrebidMobileInterstitialControllerInterface controller = renderer.createInterstitialController(
                    activity, recorder(InterstitialControllerListener.class), config, response);
            controller.loadAd(config, response);
            shadowOf(Looper.getMainLooper()).idle();
            controller.show();
            shadowOf(Looper.getMainLooper()).idle();
            // The ad is expected in the latest dialog, with views tagged "creative" and "close".
            View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            decor.findViewWithTag("creative").performClick();
            decor.findViewWithTag("close").performClick();
            shadowOf(Looper.getMainLooper()).idle();

            List<String> expected = new ArrayList<>(List.of("onInterstitialReadyForDisplay", "onInterstitialDisplayed",
                    "onInterstitialImpression", "onInterstitialClicked", "onInterstitialClosed"));
            // A rewarded ad must report the reward just before closing, at index 4.
            if (rewarded) expected.add(4, "onUserEarnedReward");
            assertEquals(expected, events);
        }
        // The hits accumulate over both passes; this also covers /win, which the banner test does
        // not check.
        await(() -> hits.containsAll(List.of("/win", "/imp", "/click")));
    }

    @Test
    public void badBidsReportServerErrorAndUnloadedShowFails() throws Exception {
        PrebidMobilePluginRenderer renderer = renderer(activity);
        AdUnitConfiguration config = config(AdFormat.INTERSTITIAL, false);
        // Two bad bids: one whose adm is not JSON, and one with no seat bids at all.
        for (BidResponse response : new BidResponse[]{response("not json"), new BidResponse("{}")}) {
            renderer.createBannerAdView(activity, recorder(DisplayViewListener.class), null, config, response);
            PrebidMobileInterstitialControllerInterface controller = renderer.createInterstitialController(
                    activity, recorder(InterstitialControllerListener.class), config, response);
            controller.loadAd(config, response);
            // Calling show after a failed load exercises the display-failure path.
            controller.show();
        }
        String serverError = ":" + AdException.SERVER_ERROR;
        // Each bad bid should yield exactly these three events, and the list is doubled for the
        // two bids.
        List<String> once = List.of("onAdFailed" + serverError, "onInterstitialFailedToLoad" + serverError,
                "onInterstitialFailedToDisplay:Third Party SDK");
        List<String> expected = new ArrayList<>(once);
        expected.addAll(once);
        assertEquals(expected, events);
    }

    @Test
    public void fireClicksAndImpsReachTheServer() throws Exception {
        BidResponse response = response(ADM);
        // Together the two calls are expected to hit /click, /imp and the billing URL /bill.
        Utils.fireClicks(response);
        Utils.fireImps(response);
        await(() -> hits.containsAll(List.of("/click", "/imp", "/bill")));
    }
}
