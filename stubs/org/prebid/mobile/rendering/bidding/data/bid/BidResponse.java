/*
 * Stand-in for the Prebid SDK's bid response (ad SDK), parsed from a Prebid Server JSON response.
 * Winning bids are the bids whose targeting holds hb_pb, highest price first.
 */
package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.prebid.mobile.rendering.models.openrtb.bidRequests.MobileSdkPassThrough;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BidResponse {
    private final long creationTime;
    private final List<Bid> winningBids = new ArrayList<>();
    private final Set<String> displayedBidIds;
    private JSONObject responsePrebidExt;
    private boolean hasParseError;

    public BidResponse(String json) {
        this(json, System.currentTimeMillis());
    }

    /** A response received earlier, at creationTime (ms since the epoch). */
    public BidResponse(String json, long creationTime) {
        this.creationTime = creationTime;
        this.displayedBidIds = Collections.synchronizedSet(new LinkedHashSet<>());
        try {
            if (json == null) {
                throw new JSONException("no response body");
            }
            JSONObject root = new JSONObject(json);
            JSONObject ext = root.optJSONObject("ext");
            responsePrebidExt = ext != null ? ext.optJSONObject("prebid") : null;
            JSONArray seatBids = root.optJSONArray("seatbid");
            for (int s = 0; seatBids != null && s < seatBids.length(); s++) {
                JSONArray bids = seatBids.getJSONObject(s).optJSONArray("bid");
                for (int b = 0; bids != null && b < bids.length(); b++) {
                    Bid bid = new Bid(bids.getJSONObject(b));
                    if (bid.getPrebid().getTargeting().containsKey("hb_pb")) {
                        winningBids.add(bid);
                    }
                }
            }
            winningBids.sort(Comparator.comparingDouble(Bid::getPrice).reversed());
        } catch (JSONException e) {
            hasParseError = true;
            winningBids.clear();
        }
    }

    private BidResponse(BidResponse parent, Bid bid) {
        creationTime = parent.creationTime;
        displayedBidIds = parent.displayedBidIds;
        responsePrebidExt = parent.responsePrebidExt;
        winningBids.add(bid);
    }

    public boolean hasParseError() {
        return hasParseError;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public Bid getWinningBid() {
        return winningBids.isEmpty() ? null : winningBids.get(0);
    }

    public double getPrice() {
        Bid bid = getWinningBid();
        return bid != null ? bid.getPrice() : 0;
    }

    /** One response per winning bid, in price order; they share this response's displayed ids. */
    public List<BidResponse> splitByWinningBids() {
        List<BidResponse> result = new ArrayList<>();
        for (Bid bid : winningBids) {
            result.add(new BidResponse(this, bid));
        }
        return result;
    }

    public boolean isVideo() {
        Bid bid = getWinningBid();
        return bid != null && "video".equals(bid.getPrebid().getType());
    }

    public String getImpressionEventUrl() {
        Bid bid = getWinningBid();
        return bid != null ? bid.getPrebid().getImpEventUrl() : null;
    }

    /** The winning bid's pass-through, else the response's. */
    public MobileSdkPassThrough getMobileSdkPassThrough() {
        Bid bid = getWinningBid();
        MobileSdkPassThrough passThrough = bid != null ? MobileSdkPassThrough.create(bid.getPrebidJson()) : null;
        return passThrough != null ? passThrough : MobileSdkPassThrough.create(responsePrebidExt);
    }

    public void addDisplayedBidId(String bidId) {
        displayedBidIds.add(bidId);
    }

    public Set<String> getDisplayedBidIds() {
        synchronized (displayedBidIds) {
            return new LinkedHashSet<>(displayedBidIds);
        }
    }
}
