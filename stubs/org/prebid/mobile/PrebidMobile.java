/*
 * Stand-in for the Prebid SDK's settings (ad SDK): the Prebid Server account id and the plug-in
 * renderers registered by name.
 */
package org.prebid.mobile;

import org.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRenderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrebidMobile {
    private static final Map<String, PrebidMobilePluginRenderer> pluginRenderers = new ConcurrentHashMap<>();
    private static volatile String prebidServerAccountId = "";

    public static void setPrebidServerAccountId(String accountId) {
        prebidServerAccountId = accountId;
    }

    public static String getPrebidServerAccountId() {
        return prebidServerAccountId;
    }

    /** Keeps the renderer under its name; a later one of the same name replaces it. */
    public static void registerPluginRenderer(PrebidMobilePluginRenderer renderer) {
        pluginRenderers.put(renderer.getName(), renderer);
    }

    /** The renderer registered under this name, or null. */
    public static PrebidMobilePluginRenderer getPluginRenderer(String name) {
        return pluginRenderers.get(name);
    }
}
