/*
 * Shared constants for header bidding: JSON keys read by HeaderBiddingConfigMapper, the
 * keyword-string length cap, the log prefix, Prebid server addresses with the auction path, and
 * Prebid setting keys.
 */
package com.almedex.fads;

final class HeaderBiddingValues {

    /**
     * Checked in handleMoPubKeywordsUpdate; a keyword string longer than 4000 characters is
     * replaced by null.
     */
    public static final int QUERY_STRING_LIMIT = 4000;
    public static final String TAG = "HeaderBidding: ";

    public static final String KEY_BIDDERS = "bidders";
    public static final String KEY_BIDDERS_NAME = "name";
    public static final String KEY_BIDDERS_PARAMS = "params";

    public static final String KEY_PRE_BID = "prebid";
    public static final String KEY_BANNER = "banner";
    public static final String KEY_INTERSTITIAL = "interstitial";
    public static final String KEY_REWARDED = "rewarded";

    public static final String KEY_BIDDING_DEV = "https://prebid-server-dev.ads.example/";
    public static final String KEY_BIDDING_PROD = "https://prebid-server.ads.example/";
    public static final String KEY_BIDDING_VALUE = "openrtb2/auction";


    public static final String KEY_BID_ACC_ID = "accountId";
    /**
     * Read from the "prebid" bidder's params in startAuction; an empty or missing value turns off
     * the Prebid request.
     */
    public static final String KEY_BID_CONF_ID = "configId";
    public static final String KEY_BID_TEST_MODE = "isTest";

    protected HeaderBiddingValues() {
    }
}
