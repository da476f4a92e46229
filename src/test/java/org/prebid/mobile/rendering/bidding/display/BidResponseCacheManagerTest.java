/*
 * Checks BidResponseCacheManager through its shared singleton, which setUp empties before each
 * test so no test sees another's responses. put stores one single-bid response per price, and take
 * asks for the best response at or above a floor, with -1 standing for null. The tests expect the
 * highest qualifying price to be handed out and removed, old or unparsable responses never to be
 * handed out, at most three responses per config id and at most ten ids.
 */
package org.prebid.mobile.rendering.bidding.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.prebid.mobile.rendering.bidding.display.PrebidJson.bid;
import static org.prebid.mobile.rendering.bidding.display.PrebidJson.response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BidResponseCacheManagerTest {
    private final BidResponseCacheManager cache = BidResponseCacheManager.getInstance();

    @Before
    public void setUp() {
        cache.clearAll();
    }

    private void put(String configId, double... prices) {
        for (double price : prices) {
            cache.putBidResponse(configId, response(bid("b" + price, price, "ad")));
        }
    }

    private double take(String configId, double floor) {
        BidResponse response = cache.populateBidResponse(configId, floor);
        return response == null ? -1 : response.getPrice();
    }

    @Test
    public void givesTheHighestPriceAtOrAboveTheFloorUntilExpiry() {
        // Made 61 seconds ago, so the test expects its 9.0 bid never to come back.
        cache.putBidResponse("u", response(System.currentTimeMillis() - 61_000, bid("old", 9.0, "ad")));
        put("u", 1.0, 3.0, 2.0);
        cache.putBidResponse("u", new BidResponse("{"));

        // 3.5 is above every fresh price, so nothing qualifies.
        assertEquals(-1, take("u", 3.5), 0);
        assertEquals(3.0, take("u", 3.0), 0);
        assertEquals(2.0, take("u", 0), 0);
        assertEquals(1.0, take("u", 0), 0);
        assertNull(cache.populateBidResponse("u", 0));
    }

    @Test
    public void aFullIdDropsItsLowestPriceEvenForACheaperResponse() {
        put("u", 3.0, 1.0, 2.0, 0.5);

        // The fourth put, 0.5, pushed out 1.0, the lowest stored price, rather than being refused.
        assertEquals(3, cache.getCachedResponsesCountFor("u"));
        assertEquals(3.0, take("u", 0), 0);
        assertEquals(2.0, take("u", 0), 0);
        assertEquals(0.5, take("u", 0), 0);
    }

    @Test
    public void refusesAnEleventhIdUntilOneIsEmptied() {
        for (int i = 0; i < 10; i++) {
            put("id" + i, 1.0);
        }
        put("id10", 1.0);
        put("id0", 2.0);
        assertEquals(0, cache.getCachedResponsesCountFor("id10"));
        assertEquals(2, cache.getCachedResponsesCountFor("id0"));

        // Taking id9's only response empties it, which frees a slot for id10.
        take("id9", 0);
        put("id10", 1.0);
        assertEquals(1, cache.getCachedResponsesCountFor("id10"));
    }
}
