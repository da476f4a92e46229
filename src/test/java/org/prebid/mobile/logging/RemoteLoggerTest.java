/*
 * Checks that RemoteLogger posts failure records as JSON to the endpoint set in
 * RemoteLoggingService. A local server on /log queues each request body. The Before step points
 * logging at the server and sets the account id the records must carry. The After step unsets the
 * endpoint before stopping the server. One test reads the fields built from a bid response and the
 * stage, and the other checks which failures are dropped.
 */
package org.prebid.mobile.logging;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prebid.mobile.PrebidMobile;
import org.prebid.mobile.api.exceptions.AdException;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerTest {
    /**
     * A blocking queue, so poll with a timeout waits for the asynchronous post.
     */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with a length of -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        RemoteLoggingService.setLoggingEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/log");
        PrebidMobile.setPrebidServerAccountId("account-1");
    }

    @After
    public void stopServer() {
        RemoteLoggingService.setLoggingEndpoint(null);
        server.stop(0);
    }

    @Test
    public void loadAndDisplayFailuresReachTheEndpoint() throws Exception {
        // Has both its own id and ext.prebid.bidid, and two domains, to show which of each the
        // record uses.
        BidResponse response = new BidResponse("{\"seatbid\":[{\"bid\":[{\"id\":\"own-id\",\"price\":1.5,"
                + "\"adm\":\"x\",\"adomain\":[\"first.com\",\"second.com\"],\"ext\":{\"prebid\":{\"bidid\":\"prebid-id\","
                + "\"targeting\":{\"hb_pb\":\"1.50\",\"hb_bidder\":\"audienceNetwork\"}}}}]}]}");

        RemoteLogger.getInstance().logAdLoadFailed(new AdException("Server error", "no fill"), "unit-1", response);
        RemoteLogger.getInstance().logAdDisplayFailed(new AdException("Third Party SDK", "not ready"), "unit-2", null);

        JSONObject load = new JSONObject(bodies.poll(5, SECONDS));
        assertEquals("LOAD", load.getString("errorStage"));
        assertEquals("unit-1", load.getString("adUnitId"));
        assertEquals("account-1", load.getString("accountId"));
        // The record takes ext.prebid.bidid, not the bid's own "own-id".
        assertEquals("prebid-id", load.getString("bidId"));
        // demandSource comes from the hb_bidder targeting value.
        assertEquals("audienceNetwork", load.getString("demandSource"));
        // Only the first of the two domains is sent.
        assertEquals("first.com", load.getString("adomain"));
        // deviceOS puts "Android " in front of the release Robolectric reports.
        assertEquals("Android " + Build.VERSION.RELEASE, load.getString("deviceOS"));
        assertEquals("no fill", load.getString("errorMessage"));

        JSONObject show = new JSONObject(bodies.poll(5, SECONDS));
        assertEquals("SHOW", show.getString("errorStage"));
        assertEquals("not ready", show.getString("errorMessage"));
        // With a null response, the bid fields are left out rather than written empty.
        assertFalse(show.has("bidId"));
    }

    @Test
    public void bidInvalidIsDroppedWhileNullExceptionIsSent() throws Exception {
        RemoteLogger.getInstance().logAdLoadFailed(new AdException("Bid invalid", "bad bid"), "unit-3", null);
        // A null exception still yields a record, just without errorMessage.
        RemoteLogger.getInstance().logAdLoadFailed(null, "unit-4", null);

        // Records are sent in order, so a sent "Bid invalid" record would arrive first.
        JSONObject sent = new JSONObject(bodies.poll(5, SECONDS));
        assertEquals("unit-4", sent.getString("adUnitId"));
        assertFalse(sent.has("errorMessage"));
        // A short extra wait confirms that the "Bid invalid" record never arrives.
        assertNull(bodies.poll(300, MILLISECONDS));
    }
}
