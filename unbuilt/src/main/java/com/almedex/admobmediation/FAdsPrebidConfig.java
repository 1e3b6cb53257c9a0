/*
 * Groups the JSON keys, paths, server base addresses and request timeout used when building
 * header-bidding requests. The class holds no state and serves only as a holder for these
 * constants.
 */
package com.almedex.admobmediation;

/**
 * Constants used for header bidding requests to the prebid server.
 */
final class FAdsPrebidConfig {

    protected FAdsPrebidConfig() {}

    public static final String TEST_FLAG_KEY = "isTest";
    public static final String AUCTION_PATH = "openrtb2/auction";
    public static final String LOG_PREFIX = "HeaderBidding: ";
    /**
     * Request timeout in milliseconds, equal to four seconds.
     */
    public static final int TIMEOUT_MS = 4000;
    public static final String DEV_SERVER_URL = "https://prebid-server-dev.example/";
    public static final String PREBID_KEY = "prebid";
    public static final String BIDDERS_KEY = "bidders";
    public static final String ACCOUNT_ID_KEY = "accountId";
    public static final String SERVER_URL = "https://prebid-server.example/";
    public static final String NAME_KEY = "name";
    public static final String CONFIG_ID_KEY = "configId";
    public static final String PARAMS_KEY = "params";
}
