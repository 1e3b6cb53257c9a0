/*
 * Shared constants for header bidding: the log tag, a query-string length limit, server base
 * addresses with an auction path, and the JSON keys used to read prebid configuration,
 * post-bidders, account and config ids, test mode and bidder entries.
 */
package com.almedex.applovinmax;

final class HeaderBiddingValues {
    public static final String TAG                  = "HeaderBidding: ";
    public static final int QUERY_STRING_LIMIT = 4000;

    // JSON fields:
    public static final String KEY_PRE_BID          = "prebid";
    public static final String KEY_BIDDING_VALUE    = "openrtb2/auction";
    /**
     * Production and development base addresses. Which one is used is not decided in this class.
     */
    public static final String KEY_BIDDING_PROD    = "https://prebid-server.example/";
    public static final String KEY_BIDDING_DEV    = "https://prebid-server-dev.example/";
    public static final String KEY_POST_BIDDERS     = "postBidders";
    public static final String KEY_BID_CONF_ID      = "configId";
    public static final String KEY_BID_ACC_ID       = "accountId";
    public static final String KEY_BID_TEST_MODE    =  "isTest";
    public static final String KEY_BIDDERS          = "bidders";
    public static final String KEY_BIDDERS_NAME     = "name";
    public static final String KEY_BIDDERS_PARAMS   = "params";

    protected HeaderBiddingValues(){}
}
