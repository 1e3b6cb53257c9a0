/*
 * Turns a bidding config JSON object into the banner, interstitial and rewarded settings of
 * FAdsInvariables, each a map from bidder name to a flat map of string parameters.
 * applyBiddingConfig clears all three maps, then handles each format key present in the JSON. For
 * each one it reads the sequential-caching flag, converts the "bidders" and "postBidders" arrays
 * through transformToBidders, addBiddersFromArray and parseParams, and stores the result. Only the
 * banner format also sets hardware acceleration. Parse errors are logged, not thrown.
 */
package com.almedex.applovinmax;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@VisibleForTesting
public final class FAdsBiddingConfigParser {


    public static void applyBiddingConfig(@NotNull FAdsInvariables invariables, @NotNull JSONObject json) {
        try {
            // Clearing first means a format missing from json ends up with an empty map instead of
            // keeping the previous config.
            invariables.getBannerSettings().clear();
            invariables.getInterstitialSettings().clear();
            invariables.getRewardedSettings().clear();

            if (json.has("banner")) {
                JSONObject json_banner = json.getJSONObject("banner");
                setUpSequentialCaching(json_banner, "banner", invariables);
                final HashMap<String, HashMap<String, String>> banners = transformToBidders(json_banner);
                if (banners != null) {
                    invariables.setBannerSettings(banners);
                }
                // Its own try keeps a bad hardwareAcceleration value from skipping the
                // interstitial and rewarded formats after it.
                try {
                    setHardwareAcceleration(json_banner, invariables);
                } catch (JSONException e) {
                    logging.FAdsLogger.instance.log("HeaderBidding: ", "error parsing hardwareAcceleration: %s", e.getMessage());
                }
            }
            if (json.has("interstitial")) {
                JSONObject json_interstitial = json.getJSONObject("interstitial");
                setUpSequentialCaching(json_interstitial, "interstitial", invariables);
                final HashMap<String, HashMap<String, String>> interstitial = transformToBidders(json_interstitial);
                invariables.setInterstitialSettings(interstitial);
            }
            if (json.has("rewarded")) {
                JSONObject json_rewarded = json.getJSONObject("rewarded");
                setUpSequentialCaching(json_rewarded, "rewarded", invariables);
                final HashMap<String, HashMap<String, String>> rewarded = transformToBidders(json_rewarded);
                invariables.setRewardedSettings(rewarded);
            }
        } catch (Throwable e) {
            // A failure here, such as a format key whose value is not an object, skips every later
            // format, and those stay cleared.
            logging.FAdsLogger.instance.log("HeaderBidding: ", " error parsing Banner mapper: %s", e.getMessage());
        }
    }

    /**
     * Example: {"bidders":[{"name":"amazon","params":{"slotUUID":"s1","isTest":1}}]} gives
     * {"amazon": {"slotUUID":"s1","isTest":"1"}}. postBidders are read second, so a name found in
     * both arrays keeps the postBidders params. An exception keeps whatever was added before it.
     */
    @NonNull
    private static HashMap<String, HashMap<String, String>> transformToBidders(@NotNull JSONObject jsonObject) {
        HashMap<String, HashMap<String, String>> bidderModelHashMap = new HashMap<>();
        try {
            if (jsonObject.has("bidders")) {
                addBiddersFromArray(jsonObject, bidderModelHashMap, "bidders");
            }
            if (jsonObject.has("postBidders")) {
                addBiddersFromArray(jsonObject, bidderModelHashMap, "postBidders");
            }
        } catch (Exception e) {
            logging.FAdsLogger.instance.log("HeaderBidding: ", "error parsing transformToBidders: %s", e.getMessage());
        }
        return bidderModelHashMap;
    }

    /**
     * Bidders without a name are skipped. A named bidder without a params object throws
     * JSONException, which ends this array and, through the catch in transformToBidders, skips any
     * postBidders too. Returns the same map it was given.
     */
    private static HashMap<String, HashMap<String, String>> addBiddersFromArray(@NotNull JSONObject jsonObject, HashMap<String, HashMap<String, String>> bidderModelHashMap, String type) throws JSONException {
        final JSONArray bidders_json = jsonObject.getJSONArray(type);
        for (int i = 0; i < bidders_json.length(); i++) {
            JSONObject bidder = bidders_json.getJSONObject(i);
            if (bidder.has("name")) {
                bidderModelHashMap.put(bidder.getString("name"), parseParams(bidder.getJSONObject("params")));
            }
        }
        return bidderModelHashMap;
    }

    /**
     * Every value becomes a string through String.valueOf. For example, 1 becomes "1", true
     * becomes "true" and JSON null becomes "null", while nested objects or arrays become their Map
     * or List text, such as "{a=b}" or "[1, 2]".
     */
    private static HashMap<String, String> parseParams(JSONObject params_json) throws JSONException {
        HashMap<String, String> params = new HashMap<>();
        for (final Iterator<String> iter = params_json.keys(); iter.hasNext(); ) {
            final String key = iter.next();
            params.put(key, String.valueOf(parseValue(params_json.get(key))));
        }
        return params;
    }

    private static List parseArray(JSONArray params_json) throws JSONException {
        List list = new ArrayList<>();
        for (int i = 0; i < params_json.length(); i++) {
            list.add(parseValue(params_json.get(i)));
        }
        return list;
    }

    /**
     * JSON null maps to Java null, objects and arrays are converted recursively, and every other
     * value is returned as the JSON library gave it.
     */
    private static Object parseValue(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return parseParams((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return parseArray((JSONArray) value);
        }
        return value;
    }

    /**
     * Only an integer value of 1 enables it; a value that is present but not an integer throws to
     * the caller.
     */
    private static void setHardwareAcceleration(JSONObject json, FAdsInvariables invariables) throws JSONException {
        if (json.has("hardwareAcceleration")) {
            invariables.setHardwareAcceleration(json.getInt("hardwareAcceleration") == 1);
        }
    }

    /**
     * A value of 1 sets the flag true and any other integer sets it false; errors are logged here,
     * so the format's bidders are still parsed.
     */
    private static void setUpSequentialCaching(JSONObject json, String type, FAdsInvariables invariables) {
        try {
            if (json.has("isSequentialDisabled")) {
                final boolean isSequentialDisabled = json.getInt("isSequentialDisabled") == 1;
                if (type.equals("banner")) {
                    invariables.setInterstitialLoading(isSequentialDisabled);
                }
                if (type.equals("interstitial")) {
                    invariables.setRewardedLoading(isSequentialDisabled);
                }
                if (type.equals("rewarded")) {
                    invariables.setRewardedShowing(isSequentialDisabled);
                }
            }
        } catch (Throwable e) {
            logging.FAdsLogger.instance.log("HeaderBidding: ", "error parsing setUpSequentialCaching: %s", e.getMessage());
        }
    }
}
