/* Stand-in for the Prebid SDK's bid (ad SDK): one seatbid[].bid[] entry of a Prebid Server response. */
package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bid {
    private final String id;
    private final double price;
    private final String adm;
    private final String nurl;
    private final String burl;
    private final String[] adomain;
    private final Prebid prebid;
    private final JSONObject prebidJson;

    Bid(JSONObject json) {
        id = json.optString("id", null);
        price = json.optDouble("price", 0);
        adm = json.optString("adm", null);
        nurl = json.optString("nurl", null);
        burl = json.optString("burl", null);
        JSONArray domains = json.optJSONArray("adomain");
        adomain = new String[domains != null ? domains.length() : 0];
        for (int i = 0; i < adomain.length; i++) {
            adomain[i] = domains.optString(i);
        }
        JSONObject ext = json.optJSONObject("ext");
        prebidJson = ext != null ? ext.optJSONObject("prebid") : null;
        prebid = new Prebid(prebidJson);
    }

    public String getId() {
        return id;
    }

    public double getPrice() {
        return price;
    }

    public String getAdm() {
        return adm;
    }

    public String getNurl() {
        return nurl;
    }

    public String getBurl() {
        return burl;
    }

    public String[] getAdomain() {
        return adomain.clone();
    }

    public Prebid getPrebid() {
        return prebid;
    }

    /** The id Prebid Server generated for the bid (ext.prebid.bidid), else the bid's own id. */
    public String getGeneratedBidId() {
        return prebid.getPrebidBidId() != null ? prebid.getPrebidBidId() : id;
    }

    JSONObject getPrebidJson() {
        return prebidJson;
    }
}
