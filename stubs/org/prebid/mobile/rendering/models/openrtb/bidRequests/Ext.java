/* Stand-in for the Prebid SDK's OpenRTB ext object (ad SDK): a JSON object that keys merge into. */
package org.prebid.mobile.rendering.models.openrtb.bidRequests;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class Ext {
    private final JSONObject jsonObject = new JSONObject();

    /** Copies every key of the object in, replacing keys already present. */
    public void put(JSONObject object) {
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                jsonObject.put(key, object.opt(key));
            } catch (JSONException ignored) {
                // Only a null key fails, and keys() gives none.
            }
        }
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
