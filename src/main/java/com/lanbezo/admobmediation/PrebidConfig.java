package com.lanbezo.admobmediation;

/**
 * Prebid server configuration constants.
 *
 * <p>
 * <strong>Contents:</strong>
 * <ul>
 *   <li>Endpoint URLs (development / production)</li>
 *   <li>Auction path</li>
 *   <li>JSON field keys</li>
 *   <li>Timeout</li>
 * </ul>
 */
public final class PrebidConfig {

    /**
     * Logging prefix used for header bidding log entries.
     */
    public static final String HEADER_BIDDING_LOG_PREFIX = "HeaderBidding: ";

    // Base URLs
    public static final String PROD_SERVER_URL = "https://prebid-server.adnetwork.example/";
    /**
     * Both base URLs end with a slash, so AUCTION_PATH, which has no leading slash, can be
     * appended directly.
     */
    public static final String DEV_SERVER_URL  = "https://prebid-server-dev.adnetwork.example/";

    // Endpoints
    public static final String AUCTION_PATH = "openrtb2/auction";

    // JSON field names
    public static final String PREBID_KEY = "prebid";
    public static final String BIDDERS_KEY = "bidders";

    public static final String ACCOUNT_ID_KEY = "accountId";
    public static final String CONFIG_ID_KEY  = "configId";
    public static final String IS_TEST_KEY    = "isTest";

    public static final String NAME_KEY   = "name";
    public static final String PARAMS_KEY = "params";

    /**
     * Timeout in milliseconds; 4000 is four seconds.
     */
    public static final int TIMEOUT_MS = 4000;

    /**
     * Every member is a static constant, so this instance carries no state.
     */
    public static final PrebidConfig INSTANCE = new PrebidConfig();

    private PrebidConfig() {}
}
