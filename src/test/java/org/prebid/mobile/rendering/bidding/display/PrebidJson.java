/*
 * Builds the JSON text of test responses: bid() makes one bid object, and response() wraps the
 * given bids in a single seatbid with a creation time, which is the current time unless one is
 * given.
 */
package org.prebid.mobile.rendering.bidding.display;

import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

/** Builds Prebid Server responses whose bids all win (targeting holds hb_pb). */
final class PrebidJson {
    /** A bid; a null adm leaves the markup out. */
    static String bid(String id, double price, String adm) {
        // The price is joined in by double concatenation, so 3.0 reads 3.0 in both price and
        // hb_pb.
        return "{\"id\":\"" + id + "\",\"price\":" + price + (adm == null ? "" : ",\"adm\":\"" + adm + "\"")
                + ",\"ext\":{\"prebid\":{\"targeting\":{\"hb_pb\":\"" + price + "\"}}}}";
    }

    static BidResponse response(long creationTime, String... bids) {
        return new BidResponse("{\"seatbid\":[{\"bid\":[" + String.join(",", bids) + "]}]}", creationTime);
    }

    static BidResponse response(String... bids) {
        return response(System.currentTimeMillis(), bids);
    }
}
