/*
 * Builds and sends the "ad_banner_bidding_bidded" analytics event to a weakly held listener. The
 * event carries Amazon price keywords, the Prebid winning bidder and price taken from the
 * targeting map, and the bidding time in seconds. If no listener was set, or the listener has been
 * collected, nothing is sent.
 */
package com.almedex.fads;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

final class HeaderBiddingEvents {
    /**
     * Weak so this static field does not keep the listener alive.
     */
    private static WeakReference<FAdsListener> fAdsListenerWeakReference;

    protected HeaderBiddingEvents() {
    }

    /**
     * Устанавливаем слушатель событий аналитики
     */
    public static void setFAdsListenerWeakReference(FAdsListener analytics) {
        HeaderBiddingEvents.fAdsListenerWeakReference = new WeakReference<>(analytics);
    }

    public static void sendBiddingBiddedEvent(Map<String, String> bundleCustomTargeting, String time) {

        if (HeaderBiddingEvents.fAdsListenerWeakReference == null) {
            return;
        }

        FAdsListener listener = HeaderBiddingEvents.fAdsListenerWeakReference.get();

        if (listener == null) {
            return;
        }

        HashMap<String, String> eventParams = new HashMap<>();
        HashMap<String, String> customTargeting = new HashMap();

        String amazonKey = AmazonNetwork.getAmazonPriceKeywords();
        eventParams.put("amazon_key", (amazonKey == null) ? "" : amazonKey);

        // Copied into a HashMap because getHbBidderValue takes one. A null bundle leaves it empty.
        HeaderBiddingUtils.setUpBundleCustomTargetingValues(bundleCustomTargeting, customTargeting);

        String hbBidder = HeaderBiddingUtils.getHbBidderValue(customTargeting, "hb_bidder");
        String hbPrice = HeaderBiddingUtils.getHbBidderValue(customTargeting, "hb_price");

        // Missing values become "" (and time "0"), so every event carries all four parameters.
        eventParams.put("prebid_bidder", (hbBidder==null) ? "" : hbBidder);
        eventParams.put("prebid_price", (hbPrice==null) ? "" : hbPrice);
        eventParams.put("time_1s", (time==null) ? "0" : time);

        listener.FAdsEvent("ad_banner_bidding_bidded",
                eventParams, FAdsService.FIREBASE.toString());
    }
}
