/*
 * Fills FAdsParams from a header-bidding JSON object with optional banner, interstitial and
 * rewarded sections. parseHeaderBidding calls clear on the three bidder collections, then passes
 * each section present to parseBidders. parseBidders turns the section's "bidders" array into a
 * map from bidder name to params. parseParams, parseValue and parseArray turn those params into
 * string values. Errors are logged through FAdsUtils.logIfDebug rather than thrown.
 */
package com.lanbezo.admobmediation;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns header-bidding JSON into the per-format bidder maps held by FAdsParams.
 */
final public class HeaderBiddingParser {

    /**
     * Entries without "name" are skipped, and a repeated name replaces the earlier entry. A
     * missing or non-object "params" throws, which ends the loop and returns the bidders parsed so
     * far.
     */
    private static HashMap<String, HashMap<String, String>> parseBidders(@NotNull JSONObject json) {
        HashMap<String, HashMap<String, String>> map = new HashMap<>();
        try {
            if (json.has("bidders")) {
                JSONArray array = json.getJSONArray("bidders");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject map1Json = array.getJSONObject(i);
                    if (map1Json.has("name")) {
                        map.put(map1Json.getString("name"), parseParams(map1Json.getJSONObject("params")));
                    }
                }
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("HeaderBidding: error parsing transformToBidders: " + e.getMessage());
        }

        return map;
    }

    /**
     * Sections are read in the order banner, interstitial, rewarded. If a section is not a JSON
     * object, the outer catch ends parsing and no later section is read.
     */
    public static void parseHeaderBidding(@NotNull FAdsParams fAdsParams, @NotNull JSONObject jsonObject) {
        try {
            fAdsParams.getBannerBidders().clear();
            fAdsParams.getInterstitialBidders().clear();
            fAdsParams.getRewardedBidders().clear();

            if (jsonObject.has("banner")) {
                JSONObject bannerJson = jsonObject.getJSONObject("banner");
                HashMap<String, HashMap<String, String>> bannerBidders = parseBidders(bannerJson);
                if (bannerBidders != null) {
                    fAdsParams.addBannerBidders(bannerBidders);
                }
                // Only the banner section is read for hardwareAcceleration. A non-integer value is
                // logged, and interstitial and rewarded are still read.
                try {
                    parseHardwareAcceleration(bannerJson, fAdsParams);
                } catch (JSONException e) {
                    FAdsUtils.logIfDebug("HeaderBidding: error parsing hardwareAcceleration: " + e.getMessage());
                }
            }
            if (jsonObject.has("interstitial")) {
                fAdsParams.addInterstitialBidders(parseBidders(jsonObject.getJSONObject("interstitial")));
            }
            if (jsonObject.has("rewarded")) {
                fAdsParams.addRewardedBidders(parseBidders(jsonObject.getJSONObject("rewarded")));
            }
        } catch (Throwable t) {
            FAdsUtils.logIfDebug("HeaderBidding: error parsing Banner mapper: " + t.getMessage());
        }
    }

    /**
     * Splits on commas, then each piece on colons, keeping the trimmed first two parts. For
     * example, "a: 1, b:2:3, c" gives {a=1, b=2}, and null gives an empty map.
     */
    public static HashMap<String, String> stringToMap(@Nullable String data) {
        HashMap<String, String> map = new HashMap<>();
        try {
            String[] allParams = data != null ? data.split(",") : new String[]{};
            final int length = allParams.length;
            for (int i = 0; i < length; i++) {
                String[] aParam = allParams[i].split(":");
                if (aParam.length > 1) {
                    map.put(aParam[0].trim(), aParam[1].trim());
                }
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("HeaderBidding: error parsing stringToHasMap: " + e.getMessage());
        }

        return map;
    }

    /**
     * Each value goes through String.valueOf, so a nested object becomes its map's text, an array
     * becomes its list's text, and JSON null becomes "null".
     */
    private static HashMap<String, String> parseParams(JSONObject json) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            map.put(key, String.valueOf(parseValue(json.get(key))));
        }
        return map;
    }

    private static List parseArray(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(parseValue(array.get(i)));
        }
        return list;
    }

    /**
     * Recursive: objects become maps and arrays become lists, while strings, numbers and booleans
     * pass through unchanged.
     */
    private static Object parseValue(Object value) throws JSONException {
        Object parsedValue;
        if (value == JSONObject.NULL) {
            parsedValue = null;
        } else if (value instanceof JSONObject) {
            parsedValue = parseParams((JSONObject) value);
        } else if (value instanceof JSONArray) {
            parsedValue = parseArray((JSONArray) value);
        } else {
            parsedValue = value;
        }
        return parsedValue;
    }

    /**
     * Only the value 1 sets the flag true; a value that getInt cannot read as an int throws to the
     * caller.
     */
    private static void parseHardwareAcceleration(JSONObject posJson, FAdsParams fAdsParams) throws JSONException {
        if (posJson.has("hardwareAcceleration")) {
            fAdsParams.setHardwareAcceleration(posJson.getInt("hardwareAcceleration") == 1);
        }
    }
}
