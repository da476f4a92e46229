/*
 * Keeps a small in-memory cache of bid responses per configId, shared across the process through
 * static state guarded by one lock. Each configId holds at most 3 entries sorted highest price
 * first, and at most 10 configIds are held. Entries older than one minute are trimmed before each
 * lookup or insert. populateBidResponse takes the best entry if it meets a floor price and removes
 * it, while getBidResponse only reads it.
 */
package org.prebid.mobile.rendering.bidding.display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.prebid.mobile.LogUtil;
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse;

public class BidResponseCacheManager {
    private static final String TAG = "BidResponseCacheManager";


    static final int MAX_CACHE_CONFIG_ID = 10;
    static final int MAX_CACHE_SIZE_FOR_CONFIG_ID = 3;

    private static BidResponseCacheManager sInstance;
    /**
     * Static, so all instances share it. All access goes through lock, and the lists in it are
     * kept sorted and are never empty.
     */
    private static final Map<String, List<BidResponseCache>> sCachedBidResponses = new HashMap<>();
    private static final Object lock = new Object();

    private BidResponseCacheManager() {
        // To prevent external initialization
    }

    public static synchronized BidResponseCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new BidResponseCacheManager();
        }
        return sInstance;
    }

    // Clear expired cache items
    private void trimCache() {
        // Callers already hold lock. Filtered lists replace the old ones, and configIds left with
        // no live entries are dropped, which frees slots under the configId limit.
        Iterator<Map.Entry<String, List<BidResponseCache>>> iterator = sCachedBidResponses.entrySet().iterator();
        int totalRemoved = 0;

        while (iterator.hasNext()) {
            Map.Entry<String, List<BidResponseCache>> entry = iterator.next();
            List<BidResponseCache> cacheList = entry.getValue();
            String configId = entry.getKey();
            List<BidResponseCache> validCaches = new ArrayList<>();

            // Filter out expired caches
            for (BidResponseCache cache : cacheList) {
                if (!cache.isExpired()) {
                    validCaches.add(cache);
                }
            }

            // Calculate how many were removed
            int removedCount = cacheList.size() - validCaches.size();
            if (removedCount > 0) {
                totalRemoved += removedCount;

                // Update or remove the entry based on valid caches remaining
                if (validCaches.isEmpty()) {
                    iterator.remove();
                } else {
                    // Replacing the value of an existing key is not a structural change, so the
                    // entry-set iterator stays valid.
                    sCachedBidResponses.put(configId, validCaches);
                }
            }

            LogUtil.info(TAG, "Trimmed (" + removedCount + ") expired entries for configId: (" + configId + ")");
        }

        if (totalRemoved > 0) {
            LogUtil.info(TAG, "Trimmed (" + totalRemoved + ") total expired cache entries");
        }
    }

    protected void clearAll() {
        synchronized (lock) {
            sCachedBidResponses.clear();
        }
    }

    protected BidResponse getBidResponse(String configId) {
        LogUtil.debug(TAG, "GETTING the response");
        synchronized (lock) {
            trimCache();
            List<BidResponseCache> cacheList = sCachedBidResponses.get(configId);
            if (cacheList != null && !cacheList.isEmpty()) {
                // Returns the highest-priced live entry without removing it, so repeated calls
                // return the same response until it is consumed or expires.
                BidResponseCache firstCache = cacheList.get(0);
                LogUtil.debug(TAG, "Retrieved cached bid response with price " + firstCache.getPrice() +
                        " for configId: (" + configId + ") (" + cacheList.size() + " entries available)");
                return firstCache.bidResponse();
            }
            return null;
        }
    }

    protected int getCachedResponsesCountFor(String configId) {
        synchronized (lock) {
            List<BidResponseCache> cacheList = sCachedBidResponses.get(configId);
            return cacheList != null ? cacheList.size() : 0;
        }
    }

    protected Map<String, List<BidResponseCache>> getValueCachedBidResponses() {
        synchronized (lock) {
            // Copies only the map; the lists inside are the same objects the cache keeps changing.
            return new HashMap<>(sCachedBidResponses);
        }
    }

    public BidResponse populateBidResponse(String configID, double floorPrice) {
        LogUtil.debug(TAG, "POPULATING bid response from cache configId: " + configID +
            ", floor price: " + floorPrice);
        synchronized (lock) {
            trimCache();
            List<BidResponseCache> bidResponseCacheList = sCachedBidResponses.get(configID);

            if (bidResponseCacheList == null || bidResponseCacheList.isEmpty()) {
                LogUtil.debug(TAG, "No cache entry found for configId: " + configID +
                    " with floor price: " + floorPrice);
                return null;
            }

            // Sorted
            BidResponseCache matchedBidResponse = bidResponseCacheList.get(0); // Get value with the highest price

            // The top entry has the highest price, so if it misses the floor no other entry can
            // meet it. For example, with prices 2.5 and 1.0, a floor of 2.0 returns and removes
            // 2.5. A floor of 3.0 returns null and leaves both entries.
            if (matchedBidResponse.getPrice() >= floorPrice) {
                bidResponseCacheList.remove(0);
                if (bidResponseCacheList.isEmpty()) {
                    sCachedBidResponses.remove(configID);
                    LogUtil.debug(TAG, "Removed last entry for configId: " + configID);
                }
                LogUtil.debug(TAG, "Found a valid response with price: " + matchedBidResponse.getPrice() +
                    " for floor price: " + floorPrice);
                return matchedBidResponse.bidResponse();
            } else {
                    LogUtil.debug(TAG, "No valid response found for configId: " + configID +
                        " with floor price: " + floorPrice + ". Highest price: " +
                        bidResponseCacheList.get(0).getPrice());
            }
            return null;
        }
    }

    public void putBidResponse(String configID, BidResponse bidResponse) {
        LogUtil.debug(TAG, "PUTTING new response");
        // Checked before taking the lock, so responses with a parse error never enter the cache.
        if (bidResponse.hasParseError()) {
            LogUtil.debug(TAG, "Skipped caching bid response for configId: "
                    + configID + " due to parse error in bid response");
            return;
        }
        synchronized (lock) {
            trimCache();
            List<BidResponseCache> bidResponseCacheList = sCachedBidResponses.get(configID);
            if (bidResponseCacheList == null) {
                bidResponseCacheList = new ArrayList<>();
            }

            // An empty list means this configId has no entry yet, so only new configIds are
            // refused when 10 are already cached. The trim just before may have freed a slot.
            if (bidResponseCacheList.isEmpty() && sCachedBidResponses.size() >= MAX_CACHE_CONFIG_ID) {
                String msg = "Unable to cache BidResponse." +
                        " Maximum configId limit reached (max size: " + MAX_CACHE_CONFIG_ID + ")." +
                        " Please remove some and try again.";
                LogUtil.error(TAG, msg);
                return;
            }

            // The last entry is the cheapest because the list is sorted, and it is removed even if
            // the new response is cheaper still. With 3.0, 2.0 and 1.0 cached, adding 0.5 leaves
            // 3.0, 2.0 and 0.5.
            if (bidResponseCacheList.size() >= MAX_CACHE_SIZE_FOR_CONFIG_ID) {
                // Remove the lowest price item
                BidResponseCache lowestPriced = bidResponseCacheList.remove(bidResponseCacheList.size() - 1);
                LogUtil.info(TAG, "ConfigId (" + configID +
                        ") reached max cache size. Removed lowest priced item (price: " + lowestPriced.getPrice() + ")");
            }

            // Create the BidResponseCache and add to the list
            BidResponseCache newBidResponseCache = new BidResponseCache(bidResponse);
            bidResponseCacheList.add(newBidResponseCache);
            // Re-sorting keeps the highest price first, which populateBidResponse and
            // getBidResponse rely on when they read index 0.
            Collections.sort(bidResponseCacheList);

            // Update the map
            sCachedBidResponses.put(configID, bidResponseCacheList);
            LogUtil.debug(TAG, "Cached bid response with price " + newBidResponseCache.getPrice() +
                " for configId: " + configID + " (Total entries: " + bidResponseCacheList.size() + "), " +
                "(Total configIds: " + sCachedBidResponses.size() + ")");
        }
    }

    public void removeBidResponses(String configId) {
        synchronized (lock) {
            sCachedBidResponses.remove(configId);
            LogUtil.debug(TAG, "Removed all bid responses for configId: " + configId);
        }
    }

    protected static class BidResponseCache implements Comparable<BidResponseCache> {
        private final BidResponse bidResponse;

        private final static long BID_RESPONSE_LIFE_TIME_IN_CACHE = 1 * 60 * 1000; //1 min
        public BidResponseCache(BidResponse bidResponse) {
            this.bidResponse = bidResponse;
        }

        public BidResponse bidResponse() {
            return this.bidResponse;
        }

        @Override
        public int compareTo(BidResponseCache that) {
            // The arguments are swapped so the order is descending: price 2.0 sorts before 1.5. On
            // equal prices, the later creation time sorts first.
            int res = Double.compare(that.getPrice(), this.getPrice());
            if (res != 0) {
                return res;
            }
            // Compare by creation time
            return Long.compare(that.bidResponse.getCreationTime(), this.bidResponse.getCreationTime());
        }

        public double getPrice() {
            return this.bidResponse.getPrice();
        }

        public boolean isExpired() {
            // An entry lives for 60000 ms, so one created at time 0 is still valid at 60000 and
            // expired from 60001.
            return bidResponse.getCreationTime() + BID_RESPONSE_LIFE_TIME_IN_CACHE < System.currentTimeMillis();
        }
    }
}
