/*
 * Fills FAdsParams with header-bidding bidder maps from a JSON object that may have "banner",
 * "interstitial" and "rewarded" sections. parseBanner first clears all three bidder collections.
 * For each section present, parseBidders reads its "bidders" array into a map from bidder name to
 * params. parseBidderParams turns each params object into string values, and unwrapValue first
 * converts nested objects to maps and arrays to lists. stringToHashMap separately parses
 * "key:value" pairs separated by commas. Errors are logged and not thrown.
 */
package com.almedex.admobmediation;

import androidx.annotation.Nullable;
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
public final class HeaderBiddingParser {

    protected HeaderBiddingParser() {
    }

    /**
     * Parse object with network name and parameters.
     *
     * @param params State object
     * @param data   JSON object with banner, interstitial and rewarded bidders
     */
    public static void parseBanner(
        @NotNull final FAdsParams params,
        @NotNull final JSONObject data) {
        try {
            // Clearing first means that a section missing from data leaves that ad type with no
            // bidders instead of keeping the old ones.
            params.getBannerBidders().clear();
            params.getInterstitialBidders().clear();
            params.getRewardedBidders().clear();
            if (data.has("banner")) {
                JSONObject json = data.getJSONObject("banner");
                HashMap<String, HashMap<String, String>> bannerBidders = parseBidders(json);
                if (bannerBidders != null) {
                    params.addBannerBidders(bannerBidders);
                }
                // Hardware acceleration is read only from the banner section. The value 1 means
                // true and any other integer means false; a missing key keeps the previous value.
                // A non-integer value is logged, and interstitial and rewarded are still parsed.
                try {
                    parseHardwareAcceleration(json, params);
                } catch (JSONException e) {
                    FAdsUtils.writeLogs("HeaderBidding: error parsing hardwareAcceleration: " + e.getMessage());
                }
            }
            if (data.has("interstitial")) {
                params.addInterstitialBidders(parseBidders(data.getJSONObject("interstitial")));
            }
            if (data.has("rewarded")) {
                params.addRewardedBidders(parseBidders(data.getJSONObject("rewarded")));
            }

        } catch (Throwable e) {
            // Any failure here, such as a section that is not a JSON object, skips the sections
            // after it, while bidders already added stay.
            FAdsUtils.writeLogs("HeaderBidding: error parsing Banner mapper: " + e.getMessage());
        }

    }

    private static HashMap<String, HashMap<String, String>> parseBidders(
        @NotNull JSONObject data) {
        HashMap<String, HashMap<String, String>> result = new HashMap<>();
        try {
            if (data.has("bidders")) {
                JSONArray bidders = data.getJSONArray("bidders");
                for (int i = 0; i < bidders.length(); i++) {
                    JSONObject bidderJson = bidders.getJSONObject(i);
                    // Entries with no "name" are skipped. When a name repeats, the later entry
                    // overwrites the earlier one. An entry with a name but no "params" object
                    // throws, which ends the loop, and earlier entries are kept.
                    if (bidderJson.has("name")) {
                        result.put(
                            bidderJson.getString("name"),
                            parseBidderParams(bidderJson.getJSONObject("params")));
                    }
                }
            }

        } catch (Exception e) {
            FAdsUtils.writeLogs("HeaderBidding: error parsing transformToBidders: " + e.getMessage());
        }
        return result;
    }


    public static HashMap<String, String> stringToHashMap(@Nullable String params) {
        HashMap<String, String> map = new HashMap<>();
        try {
            // A null input leaves the array empty, so the method returns an empty map.
            String[] pairs = new String[0];
            if (params != null) {
                pairs = params.split(",");
            }
            for (String pair : pairs) {
                // For "a:1, b:2:3, c" the result is {a=1, b=2}. The value after a second colon is
                // dropped, and "c" is skipped because it has no colon.
                String[] values = pair.split(":");
                if (values.length > 1) {
                    map.put(values[0].trim(), values[1].trim());
                }
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("HeaderBidding: error parsing stringToHasMap: " + e.getMessage());
        }
        return map;
    }

    private static HashMap<String, String> parseBidderParams(JSONObject object) throws JSONException {
        HashMap<String, String> values = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value is stored as a string: {"id":5,"z":null,"t":["x","y"]} gives id="5",
            // z="null" and t="[x, y]". A nested object becomes the string form of a HashMap, such
            // as "{k=v}".
            values.put(key, String.valueOf(unwrapValue(object.get(key))));
        }
        return values;
    }

    private static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(unwrapValue(array.get(i)));
        }
        return list;
    }

    private static Object unwrapValue(Object json) throws JSONException {
        // JSONObject.NULL is a sentinel, so it is compared by identity and mapped to Java null.
        if (json == JSONObject.NULL) return null;
        else if (json instanceof JSONObject) return parseBidderParams((JSONObject) json);
        else if (json instanceof JSONArray) return toList((JSONArray) json);
        else return json;
    }

    private static void parseHardwareAcceleration(JSONObject json, FAdsParams params) throws JSONException {
        if (json.has("hardwareAcceleration")) {
            params.setHardwareAcceleration(json.getInt("hardwareAcceleration") == 1);
        }
    }
}
