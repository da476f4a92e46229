/*
 * Stand-in for the Prebid SDK's bid ext.prebid (ad SDK): targeting, the generated bid id, the
 * creative type and the event URLs (win, imp, click, loaded). An absent URL reads as "".
 */
package org.prebid.mobile.rendering.bidding.data.bid;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Prebid {
    private final Map<String, String> targeting = new HashMap<>();
    private final String prebidBidId;
    private final String type;
    private final String winEventUrl;
    private final String impEventUrl;
    private final String clickEventUrl;
    private final String adLoadedEventUrl;

    Prebid(JSONObject prebid) {
        JSONObject json = prebid != null ? prebid : new JSONObject();
        JSONObject targetingJson = json.optJSONObject("targeting");
        if (targetingJson != null) {
            Iterator<String> keys = targetingJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                targeting.put(key, targetingJson.optString(key));
            }
        }
        prebidBidId = json.optString("bidid", null);
        type = json.optString("type");
        JSONObject events = json.optJSONObject("events");
        if (events == null) {
            events = new JSONObject();
        }
        winEventUrl = events.optString("win");
        impEventUrl = events.optString("imp");
        clickEventUrl = events.optString("click");
        adLoadedEventUrl = events.optString("loaded");
    }

    public Map<String, String> getTargeting() {
        return Collections.unmodifiableMap(targeting);
    }

    public String getPrebidBidId() {
        return prebidBidId;
    }

    public String getType() {
        return type;
    }

    public String getWinEventUrl() {
        return winEventUrl;
    }

    public String getImpEventUrl() {
        return impEventUrl;
    }

    public String getClickEventUrl() {
        return clickEventUrl;
    }

    public String getAdLoadedEventUrl() {
        return adLoadedEventUrl;
    }
}
