/* Stand-in for the Prebid SDK's tracking manager (ad SDK): one HTTP GET per event URL. */
package org.prebid.mobile.rendering.networking.tracking;

public class TrackingManager {
    private static final TrackingManager instance = new TrackingManager();

    public static TrackingManager getInstance() {
        return instance;
    }

    public void fireEventTrackingURL(String url) {
        ServerConnection.fire(url, 1, null);
    }
}
