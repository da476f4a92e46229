/*
 * Stand-in for the Prebid SDK's win notifier (ad SDK): GETs the winning bid's win URLs (nurl,
 * then ext.prebid.events.win) off the main thread, then calls back on the main thread.
 */
package org.prebid.mobile.rendering.networking;

import android.os.Handler;
import android.os.Looper;

import org.prebid.mobile.rendering.bidding.data.bid.Bid;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;
import org.prebid.mobile.rendering.networking.tracking.ServerConnection;

public class WinNotifier {
    public interface WinNotifierListener {
        void onResult();
    }

    public void notifyWin(BidResponse bidResponse, WinNotifierListener listener) {
        Bid bid = bidResponse != null ? bidResponse.getWinningBid() : null;
        Handler main = new Handler(Looper.getMainLooper());
        Runnable done = () -> main.post(listener::onResult);
        if (bid == null) {
            done.run();
            return;
        }
        ServerConnection.fire(bid.getNurl(), 1, null);
        ServerConnection.fire(bid.getPrebid().getWinEventUrl(), 1, done);
    }
}
