/*
 * Turns Prebid keyword data into the forms the SDK uses. A map becomes a comma-separated
 * "key:value," string capped at QUERY_STRING_LIMIT characters. A keyword string is parsed back
 * through PrebidConfigMapper.stringToHashMap to record the winning hb_bidder under "bidder" in
 * caller-supplied parameters. A Unity token is copied to "buyeruid" in a JSON bid request. Each
 * method reports failures only through LogManager, returning null or leaving its input unchanged
 * instead of throwing.
 */
package com.almedex.fadskit.sdk.ads.prebid;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.ads.FadsMediationNetworkFullNames;
import com.almedex.fadskit.sdk.logs.LogManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class PrebidBiddingUtils {

    /**
     * Inclusive upper bound on the length of the string built by handleMoPubKeywordsUpdate; any
     * longer string yields null.
     */
    public static final int QUERY_STRING_LIMIT = 4000;

    private PrebidBiddingUtils() {
    }

    /**
     * Returns null when the map is null and when primaryKey is absent; a key present with a null
     * value also returns null.
     */
    @Nullable
    public static String getHbBidderValue(@Nullable HashMap<String, String> keywordMap, String primaryKey) {
        return keywordMap != null && keywordMap.containsKey(primaryKey)
                ? keywordMap.get(primaryKey) : null;
    }

    /**
     * Returns null for a null or empty map, for a result longer than QUERY_STRING_LIMIT, or on any
     * exception; synchronized on the class together with setUpTokens.
     */
    public synchronized static String handleMoPubKeywordsUpdate(Map<String, String> keywordMap) {
        try {
            if (keywordMap != null && !keywordMap.keySet().isEmpty()) {
                // The string is built from this private copy rather than from the caller's map.
                HashMap<String, String> copyKeywordMap = new HashMap<>();
                for (String key : keywordMap.keySet()) {
                    copyKeywordMap.put(key, keywordMap.get(key));
                }
                /**
                 * build a keywords string
                 */
                StringBuilder builder = new StringBuilder();
                Set<String> keys = copyKeywordMap.keySet();
                for (String key : keys) {
                    // Every entry, including the last, ends with a comma, so {a=1, b=2} gives
                    // "a:1,b:2," in HashMap iteration order, and a null value appears as "null".
                    builder.append(key).append(":").append(copyKeywordMap.get(key)).append(",");
                }
                String keywordsString = builder.toString();
                LogManager.Companion.log("Error try to handleMoPubKeywordsUpdate: \n" + keywordsString);
                /**
                 * check keywords string length that it don't beyond the QUERY_STRING_LIMIT
                 */
                if (keywordsString.length() <= QUERY_STRING_LIMIT) {
                    return keywordsString;
                }
                // Reached only when the string is too long; control then falls through to the
                // final null.
                LogManager.Companion.log("Error QUERY_STRING_LIMIT: \n" + keywordsString.length());
            }
        } catch (Exception e) {
            LogManager.Companion.log("Error handleMoPubKeywordsUpdate" + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * This method receive a bidding data as a string type keywords and
     * trying to find winner-bidder by using primaryKey - "hb_bidder"
     *
     * @param keywords        bidding data
     * @param localParameters local parameters
     */
    public static void setUpBidderWinValue(@Nullable String keywords, HashMap<String, String> localParameters) {
        // Null or empty keywords are skipped silently; only non-empty input lacking the text
        // hb_bidder is logged.
        if (!TextUtils.isEmpty(keywords)) {
            // The substring check matches hb_bidder anywhere in the text, so the parsed map can
            // still lack that key, in which case bidder is null and nothing is stored.
            if (keywords != null && keywords.contains("hb_bidder")) {
                HashMap<String, String> keywordMap = PrebidConfigMapper.stringToHashMap(keywords);
                String bidder = keywordMap.get("hb_bidder");
                // localParameters changes only when a non-empty winner is found, and then any
                // existing "bidder" entry is overwritten.
                if (!TextUtils.isEmpty(bidder)) {
                    localParameters.put("bidder", bidder);
                }
            } else {
                LogManager.Companion.log("Error setUpBidderWinValue cannot find hb_bidder: " + keywords);
            }
        }
    }

    /**
     * Copies the Unity network token into "buyeruid" of the bidding parameters.
     *
     * @param parameters for bidding tokens
     */
    public static synchronized void setUpTokens(JSONObject parameters) {
        try {
            // The key is the Unity network's text from the enum; when it is absent the object is
            // left unchanged.
            if (parameters != null && parameters.has(FadsMediationNetworkFullNames.UNITY_NETWORK.getText())) {
                parameters.put("buyeruid", parameters.getString(FadsMediationNetworkFullNames.UNITY_NETWORK.getText()));
            }
        } catch (Exception e) {
            LogManager.Companion.log("Error setUpTokens : " + e.getMessage());
        }
    }
}
