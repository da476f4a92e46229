/*
 * Runs one printed walk-through of the plug-in renderer, the ad-chain interstitial, the bid
 * response cache and remote logging, with a local HTTP server behind every tracking and logging
 * URL. The registered renderer serves a banner and a single interstitial. Then
 * AdChainInterstitialController shows a three-bid response, and a loop closes ads until no dialog
 * remains. Four bids go into BidResponseCacheManager and are drawn three times against a 1.5
 * floor, and a failure is logged to the local endpoint. Every listener call and server request is
 * printed, not asserted.
 */
package com.lanrinex.mobile.pluginrenderers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.TargetingParams;
import org.prebid.mobile.api.data.AdFormat;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.api.rendering.PrebidMobileInterstitialControllerInterface;
import org.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRenderer;
import org.prebid.mobile.configuration.AdUnitConfiguration;
import org.prebid.mobile.logging.RemoteLogger;
import org.prebid.mobile.logging.RemoteLoggingService;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.bidding.display.AdChainInterstitialController;
import org.prebid.mobile.rendering.bidding.display.BidResponseCacheManager;
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener;
import org.prebid.mobile.rendering.bidding.listeners.DisplayViewListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Plays the Prebid SDK's part against the plug-in renderers and the fork's classes. */
@RunWith(RobolectricTestRunner.class)
public class PrebidSdkExample {
    /**
     * Filled from server threads as "METHOD /path body" and printed at the end.
     */
    private final Queue<String> requests = new ConcurrentLinkedQueue<>();
    private String url;

    @Test
    public void run() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // For example, a logged failure reads "POST /log {...}", while a tracking request with
            // no body has no suffix.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (body.isEmpty() ? "" : " " + body));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // RemoteLoggerTest expects the account id to appear in the log record.
        PrebidMobile.setPrebidServerAccountId("example-account");

        PluginRenderers.enableFacebookNetwork();
        PluginRenderers.initialize(activity.getApplication());
        // Reuses PluginRenderersTest.await, which polls for about five seconds.
        PluginRenderersTest.await(() -> PrebidMobile.getPluginRenderer("facebook") != null);
        PrebidMobilePluginRenderer renderer = PrebidMobile.getPluginRenderer("facebook");
        System.out.println("registered renderer: " + renderer.getName());
        System.out.println("user ext: " + TargetingParams.getUserExt().getJsonObject());

        String adm = "{\"placement_id\":\"example-placement\"}";
        View view = renderer.createBannerAdView(activity, listener(DisplayViewListener.class, "banner"), null,
                config(AdFormat.BANNER), response(adm, 1.2));
        // The load callbacks run before the view is attached, so onAdLoaded prints before the
        // attach and click events.
        idle();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.performClick();

        AdUnitConfiguration interstitial = config(AdFormat.INTERSTITIAL);
        BidResponse response = response(adm, 2.0);
        PrebidMobileInterstitialControllerInterface controller = renderer.createInterstitialController(activity,
                listener(InterstitialControllerListener.class, "interstitial"), interstitial, response);
        controller.loadAd(interstitial, response);
        idle();
        controller.show();
        idle();
        // Only close is clicked here, so this interstitial reports no click.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("close").performClick();
        idle();

        AdChainInterstitialController chain = new AdChainInterstitialController(activity,
                listener(InterstitialControllerListener.class, "ad chain"));
        // Three bids priced 3.0, 2.5 and 1.0; the chain test expects the higher-priced ad to be
        // shown first.
        chain.loadAd(interstitial, response("<b>chain ad 1</b>", 3.0, "<b>chain ad 2</b>", 2.5, "<b>chain ad 3</b>", 1.0));
        idle();
        chain.show();
        idle();
        // Closes the top dialog until getLatestDialog is no longer showing; the idle after each
        // click lets the next ad open, so the loop runs once per ad.
        for (Dialog ad; (ad = ShadowDialog.getLatestDialog()).isShowing(); idle()) {
            System.out.println("ad chain: closing the ad on screen");
            ad.findViewById(android.R.id.closeButton).performClick();
        }
        chain.destroy();

        BidResponseCacheManager cache = BidResponseCacheManager.getInstance();
        // Four responses share one config id, so the draws below show which cached bids clear the
        // 1.5 floor.
        for (double price : new double[]{1.0, 3.0, 2.0, 0.5}) {
            cache.putBidResponse("example-config", response("<b>cached</b>", price));
        }
        for (int i = 0; i < 3; i++) {
            // Only 3.0 and 2.0 are at or above the floor, so a third draw printing "nothing" would
            // show that each draw removes its bid.
            BidResponse cached = cache.populateBidResponse("example-config", 1.5);
            System.out.println("cache, floor 1.5: " + (cached != null ? cached.getPrice() : "nothing"));
        }

        // Logging is pointed at the local server before the failure is logged, so the record is
        // posted there.
        RemoteLoggingService.setLoggingEndpoint(url + "/log");
        RemoteLogger.getInstance().logAdLoadFailed(new AdException(AdException.SERVER_ERROR, "example failure"),
                "example-config", response(adm, 1.2));
        // The POST is sent off the test thread, so it is awaited before the requests are printed
        // and the server is stopped.
        PluginRenderersTest.await(() -> requests.stream().anyMatch(r -> r.startsWith("POST /log")));
        requests.forEach(r -> System.out.println("local server got: " + r));
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AdUnitConfiguration config(AdFormat format) {
        AdUnitConfiguration config = new AdUnitConfiguration();
        config.setAdFormat(format);
        return config;
    }

    private static <T> T listener(Class<T> type, String name) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Prints the listener name, the method and, when the call has arguments, the first
            // one.
            System.out.println(name + ": " + method.getName() + (args != null ? " " + args[0] : ""));
            return null;
        }));
    }

    /** A Prebid Server response with one winning bid per (adm, price) pair. */
    private BidResponse response(Object... admAndPrice) throws Exception {
        JSONArray bids = new JSONArray();
        // The arguments come in pairs, adm then price; an odd count throws on admAndPrice[i + 1].
        for (int i = 0; i < admAndPrice.length; i += 2) {
            // Ids run bid-1, bid-2 and so on, so the second pair gets paths such as /imp/bid-2.
            String id = "bid-" + (i / 2 + 1);
            JSONObject events = new JSONObject().put("win", url + "/win/" + id).put("imp", url + "/imp/" + id)
                    .put("click", url + "/click/" + id);
            // hb_pb is the price's toString, so 2.0 becomes "2.0".
            JSONObject targeting = new JSONObject().put("hb_pb", admAndPrice[i + 1].toString()).put("hb_bidder", "audienceNetwork");
            bids.put(new JSONObject().put("id", id).put("price", admAndPrice[i + 1]).put("adm", admAndPrice[i])
                    .put("adomain", new JSONArray().put("advertiser.example"))
                    .put("ext", new JSONObject().put("prebid", new JSONObject().put("targeting", targeting).put("events", events))));
        }
        JSONObject root = new JSONObject().put("seatbid", new JSONArray().put(new JSONObject().put("bid", bids)));
        return new BidResponse(root.toString());
    }
}
