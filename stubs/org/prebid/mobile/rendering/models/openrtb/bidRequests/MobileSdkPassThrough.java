/*
 * Stand-in for the Prebid SDK's pass-through settings (ad SDK): the "prebidmobilesdk" entry of a
 * response's ext.prebid.passthrough, e.g. {"type":"prebidmobilesdk","adconfiguration":{"ismuted":true}}.
 */
package org.prebid.mobile.rendering.models.openrtb.bidRequests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.prebid.mobile.configuration.AdUnitConfiguration;

public class MobileSdkPassThrough {
    private Boolean isMuted;

    /** Reads the pass-through array of an ext.prebid object; null when it holds no SDK entry. */
    public static MobileSdkPassThrough create(JSONObject prebidExt) {
        JSONArray passThrough = prebidExt != null ? prebidExt.optJSONArray("passthrough") : null;
        if (passThrough == null) {
            return null;
        }
        for (int i = 0; i < passThrough.length(); i++) {
            JSONObject entry = passThrough.optJSONObject(i);
            if (entry != null && "prebidmobilesdk".equals(entry.optString("type"))) {
                MobileSdkPassThrough result = new MobileSdkPassThrough();
                JSONObject config = entry.optJSONObject("adconfiguration");
                // Only ismuted is read here; the Prebid SDK's pass-through also reads other
                // adconfiguration settings, such as the skip delay and the close button area.
                if (config != null && config.has("ismuted")) {
                    result.isMuted = config.optBoolean("ismuted");
                }
                return result;
            }
        }
        return null;
    }

    public void modifyAdUnitConfiguration(AdUnitConfiguration configuration) {
        if (isMuted != null) {
            configuration.setIsMuted(isMuted);
        }
    }
}
