/* Stand-in for the Prebid SDK's plug-in event listener (ad SDK); the project sends it nothing. */
package org.prebid.mobile.api.rendering.pluginrenderer;

public interface PluginEventListener {
}
