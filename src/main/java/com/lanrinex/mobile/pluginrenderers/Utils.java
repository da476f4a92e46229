/*
 * Static helpers shared by the renderers. One merges a bidder token into the user ext under
 * prebid.buyeruids. The other two fire a winning bid's click URL, and its impression and billing
 * URLs, through Prebid's tracking classes.
 */
package com.lanrinex.mobile.pluginrenderers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.prebid.mobile.LogUtil;
import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.models.openrtb.bidRequests.Ext;
import org.prebid.mobile.rendering.networking.tracking.ServerConnection;
import org.prebid.mobile.rendering.networking.tracking.TrackingManager;

public class Utils {
    private static final String TAG = "PluginRenderers";

    /**
     * Works on a copy made by a toString round trip, so the given Ext is left unchanged. Existing
     * prebid and buyeruids objects are kept, and a non-object value at either key is replaced. For
     * example, {"prebid":{"buyeruids":{"a":"x"}}} with ("b","t") gives
     * {"prebid":{"buyeruids":{"a":"x","b":"t"}}}, and a null userExt gives only that path. On a
     * JSON error the original userExt is returned.
     */
    public static Ext buildPrebidBuyerUid(Ext userExt, String bidderName, String bidderToken) {
        try {
            JSONObject newExtData = new JSONObject();
            if (userExt != null) {
                newExtData = new JSONObject(userExt.getJsonObject().toString());
            }

            JSONObject prebid = newExtData.optJSONObject("prebid");
            if (prebid == null) {
                prebid = new JSONObject();
                newExtData.put("prebid", prebid);
            }

            JSONObject buyerUids = prebid.optJSONObject("buyeruids");
            if (buyerUids == null) {
                buyerUids = new JSONObject();
                prebid.put("buyeruids", buyerUids);
            }

            // An existing entry for the same bidder is overwritten; with org.json, a null token
            // removes that entry instead.
            buyerUids.put(bidderName, bidderToken);
            Ext newUserExt = new Ext();
            newUserExt.put(newExtData);
            return newUserExt;
        } catch (JSONException exception) {
            Log.e("PluginRenderer", exception.getMessage());
            return userExt;
        }
    }

    /**
     * Does nothing for a null response or a missing winning bid; a blank click URL is skipped.
     */
    public static void fireClicks(BidResponse bidResponse) {
        if (bidResponse != null && bidResponse.getWinningBid() != null) {
            Bid winningBid = bidResponse.getWinningBid();
            String clickUrl = winningBid.getPrebid().getClickEventUrl();
            if (org.prebid.mobile.rendering.utils.helpers.Utils.isNotBlank(clickUrl)) {
                LogUtil.debug(TAG, "Ad click fired");
                TrackingManager.getInstance().fireEventTrackingURL(clickUrl);
            }
        }
    }

    /**
     * The response-level impression URL and the bid's burl are each checked and fired separately
     * with retry, so one being blank does not stop the other.
     */
    public static void fireImps(BidResponse bidResponse) {
        if (bidResponse != null && bidResponse.getWinningBid() != null) {
            String impressionUrl = bidResponse.getImpressionEventUrl();
            if (org.prebid.mobile.rendering.utils.helpers.Utils.isNotBlank(impressionUrl)) {
                LogUtil.debug(TAG, "Impression fired");
                ServerConnection.fireImpWithRetry(impressionUrl);
            }

            String billingUrl = bidResponse.getWinningBid().getBurl();
            if (org.prebid.mobile.rendering.utils.helpers.Utils.isNotBlank(billingUrl)) {
                LogUtil.debug(TAG, "Billing fired");
                ServerConnection.fireImpWithRetry(billingUrl);
            }
        }
    }
}
