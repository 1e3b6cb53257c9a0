/*
 * Turns a JSON ads config with optional banner, interstitial and rewarded sections into
 * AdsSettings. applyConfig first clears all three bidder maps. For each section present, it sets
 * that format's sequential-disabled flag and replaces its bids with a map from bidder name to
 * params. Every param value is converted to a string. Only the banner section also sets hardware
 * acceleration.
 */
package com.lanbezo.applovinmax;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BiddingConfigParser {
    /**
     * Because the maps returned by the getters are cleared first, a format whose section is
     * missing from the JSON is left with no bidders from them.
     */
    public static void applyConfig(AdsSettings adsSettings, JSONObject jsonObject) {
        try {
            adsSettings.getBannerBidders().clear();
            adsSettings.getInterstitialBidders().clear();
            adsSettings.getRewardedBidders().clear();
            if (jsonObject.has("banner")) {
                JSONObject bannerJsonObject = jsonObject.getJSONObject("banner");
                applySequentialCaching(bannerJsonObject, "banner", adsSettings);
                HashMap bannerMap = buildBidderMap(bannerJsonObject);
                if (bannerMap != null) {
                    adsSettings.setBannerBids(bannerMap);
                }
                // Hardware acceleration is read only from the banner section. A bad value here is
                // logged and does not stop the later sections; other exceptions in this try skip
                // every section after them.
                try {
                    applyHardwareAcceleration(bannerJsonObject, adsSettings);
                } catch (JSONException e) {
                    Logger.Default.printLog("HeaderBidding: ", "error parsing hardwareAcceleration: %s", e.getMessage());
                }
            }
            if (jsonObject.has("interstitial")) {
                JSONObject interstitialJsonObject = jsonObject.getJSONObject("interstitial");
                applySequentialCaching(interstitialJsonObject, "interstitial", adsSettings);
                adsSettings.setInterstitialBids(buildBidderMap(interstitialJsonObject));
            }
            if (jsonObject.has("rewarded")) {
                JSONObject rewardedJsonObject = jsonObject.getJSONObject("rewarded");
                applySequentialCaching(rewardedJsonObject, "rewarded", adsSettings);
                adsSettings.setRewardedBids(buildBidderMap(rewardedJsonObject));
            }
        } catch (Throwable e) {
            Logger.Default.printLog("HeaderBidding: ", " error parsing Banner mapper: %s", e.getMessage());
        }
    }

    /**
     * Entries from postBidders are added after those from bidders, so a name that appears in both
     * keeps the postBidders params. An error stops further parsing but still returns what was
     * collected. For example, valid bidders with a malformed postBidders array still yields the
     * bidders.
     */
    private static HashMap buildBidderMap(JSONObject json) {
        HashMap bidders = new HashMap<>();
        try {
            if (json.has("bidders")) {
                addBidders(json, bidders, "bidders");
            }
            if (json.has("postBidders")) {
                addBidders(json, bidders, "postBidders");
            }
        } catch (Exception e) {
            Logger.Default.printLog("HeaderBidding: ", "error parsing transformToBidders: %s", e.getMessage());
        }
        return bidders;
    }

    private static HashMap addBidders(JSONObject json, HashMap bidders, String key) throws JSONException {
        JSONArray jsonArray = json.getJSONArray(key);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject bidder = jsonArray.getJSONObject(i);
            // Entries without a name are skipped. A named entry without a params object throws,
            // which ends the loop for this key.
            if (bidder.has("name")) {
                bidders.put(bidder.getString("name"), jsonObjectToMap(bidder.getJSONObject("params")));
            }
        }
        return bidders;
    }

    private static HashMap jsonObjectToMap(JSONObject json) throws JSONException {
        HashMap result = new HashMap();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // String.valueOf flattens every top-level value. A number becomes text such as "1", a
            // nested object or array becomes its Map or List text, and JSON null becomes "null".
            result.put(key, String.valueOf(unwrapJsonValue(json.get(key))));
        }
        return result;
    }

    private static List jsonArrayToList(JSONArray jsonArray) throws JSONException {
        List result = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(unwrapJsonValue(jsonArray.get(i)));
        }
        return result;
    }

    /**
     * Unwraps JSON containers recursively. Nested objects go through jsonObjectToMap, so their
     * values also become strings, while list elements keep their own types.
     */
    private static Object unwrapJsonValue(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return jsonObjectToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return jsonArrayToList((JSONArray) value);
        }
        return value;
    }

    /**
     * Only an integer value of 1 enables hardware acceleration, and any other integer disables it.
     * A value that getInt cannot read as an int throws to the caller.
     */
    private static void applyHardwareAcceleration(JSONObject jsonObject, AdsSettings adsSettings) throws JSONException {
        if (jsonObject.has("hardwareAcceleration")) {
            boolean hardware = false;
            if (jsonObject.getInt("hardwareAcceleration") == 1) {
                hardware = true;
            }
            adsSettings.setHardwareAcceleration(hardware);
        }
    }

    /**
     * Uses the same rule as hardware acceleration, where 1 means true. adType selects which setter
     * runs, so an unknown adType sets nothing. A bad value is logged here and does not stop the
     * bidder parsing.
     */
    private static void applySequentialCaching(JSONObject jsonObject, String adType, AdsSettings adsSettings) {
        try {
            if (jsonObject.has("isSequentialDisabled")) {
                boolean isSequentialDisabled = false;
                if (jsonObject.getInt("isSequentialDisabled") == 1) {
                    isSequentialDisabled = true;
                }
                if (adType.equals("banner")) {
                    adsSettings.setBannerSequentialDisabled(isSequentialDisabled);
                }
                if (adType.equals("interstitial")) {
                    adsSettings.setInterstitialSequentialDisabled(isSequentialDisabled);
                }
                if (adType.equals("rewarded")) {
                    adsSettings.setRewardedSequentialDisabled(isSequentialDisabled);
                }
            }
        } catch (Throwable e) {
            Logger.Default.printLog("HeaderBidding: ", "error parsing setUpSequentialCaching: %s", e.getMessage());
        }
    }
}
