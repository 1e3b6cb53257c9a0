/*
 * Converts the server's JSON ad configuration into per-format bidder maps and flags on FAdsParams.
 * transform clears all three bidder maps and then handles each banner, interstitial and rewarded
 * section that is present. For each section it reads isSequentialDisabled and merges the bidders
 * and postBidders arrays into a map keyed by bidder name, whose values are that bidder's params
 * turned into strings. Only the banner section is checked for hardwareAcceleration. Each step logs
 * its own errors; a section that is present but not an object aborts the sections after it.
 */
package com.almedex.applovinmax;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.almedex.applovinmax.logs.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mapper for Networks configuration from FAds Network.
 *
 * @hide
 */
@VisibleForTesting
public final class BiddersConfigMapper {
    protected BiddersConfigMapper() {
    }

    /**
     * JSONObject.NULL becomes null, objects become maps, arrays become lists, and other values
     * pass through. Because toMap stringifies the result, a null param becomes "null" and
     * {"a":{"b":1}} stores a as "{b=1}".
     */
    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    /**
     * Fills and returns res. Entries without "name" are skipped. A named entry without a "params"
     * object throws, which stops the rest of the array and is caught in transformToBidders. A
     * repeated name replaces the earlier entry.
     */
    private static HashMap<String, HashMap<String, String>> getMapOfBidders(@NotNull JSONObject jsonSection, HashMap<String, HashMap<String, String>> res, String key) throws JSONException {
        JSONArray json = jsonSection.getJSONArray(key);

        for (int i = 0; i < json.length(); i++) {
            JSONObject objects = json.getJSONObject(i);
            if (objects.has("name")) {
                res.put(objects.getString("name"), BiddersConfigMapper.toMap(objects.getJSONObject("params")));
            }
        }
        return res;
    }

    /**
     * 1 enables the setting and any other integer disables it. A missing key leaves it unchanged,
     * and a non-integer throws to the caller, which logs it.
     */
    private static void setUpFeatureHardwareAcceleration(JSONObject jsonSection, FAdsParams fAdsParams) throws JSONException {
        if (jsonSection.has("hardwareAcceleration")) {
            int isHardwareAcceleration = jsonSection.getInt("hardwareAcceleration");
            fAdsParams.setHardwareAcceleration(isHardwareAcceleration == 1);
        }
    }

    /**
     * A value of 1 passes true to the matching format's setter and any other integer passes false.
     * A missing key or an unmatched type changes nothing.
     */
    private static void setUpSequentialCaching(JSONObject jsonSection, String type, FAdsParams settings) {
        try {
            if (jsonSection.has("isSequentialDisabled")) {
                int isSequentialDisabled = jsonSection.getInt("isSequentialDisabled");
                boolean apply = isSequentialDisabled == 1;

                if (type.equals(CommonAdType.KEY_BANNER)) {
                    settings.setSequentialLoadingBanner(apply);
                }
                if (type.equals(CommonAdType.KEY_INTERSTITIAL)) {
                    settings.setSequentialLoadingInter(apply);
                }
                if (type.equals(CommonAdType.KEY_REWARDED)) {
                    settings.setSequentialLoadingReward(apply);
                }
            }
        } catch (Throwable ex) {
            LogManager.Companion.writeLogs("HeaderBidding: ", "error parsing setUpSequentialCaching: %s", ex.getMessage());
        }
    }

    /**
     * Splits on commas, then on colons, keeping only the first two trimmed parts. "a:1, b:2" gives
     * {a=1, b=2}, "k:v:w" stores k=v, pairs without a colon are skipped, and null gives an empty
     * map.
     */
    public static HashMap<String, String> stringToHashMap(@Nullable String keyValues) {

        final HashMap<String, String> dictionary = new HashMap<>();
        try {
            if (keyValues != null) {
                for (String keyValuePair : keyValues.split(",")) {
                    final String[] keyValueItems = keyValuePair.split(":");
                    if (keyValueItems.length > 1) {
                        dictionary.put(keyValueItems[0].trim(), keyValueItems[1].trim());
                    }
                }
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("HeaderBidding: ", "error parsing stringToHasMap: %s ", e.getMessage());
        }
        return dictionary;
    }

    /**
     * Parse JSON array to native java array
     *
     * @param json of array
     * @return java array
     * @throws JSONException
     */
    private static List toList(JSONArray json) throws JSONException {
        // Elements are converted recursively through fromJson. Through toMap, a list ends up as
        // its string form, e.g. [1,"a"] becomes "[1, a]".
        List list = new ArrayList();
        for (int i = 0; i < json.length(); i++) {
            list.add(BiddersConfigMapper.fromJson(json.get(i)));
        }
        return list;
    }

    /**
     * Parse JSON object to map
     *
     * @param json - JSON object
     * @return java.lang.HashMap
     * @throws JSONException
     */
    private static HashMap<String, String> toMap(JSONObject json) throws JSONException {
        // Every value is stored with String.valueOf, so nested objects, arrays and numbers all end
        // up as strings.
        HashMap<String, String> map = new HashMap<>();
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object fromJson = BiddersConfigMapper.fromJson(json.get(key));
            map.put(key, String.valueOf(fromJson));
        }
        return map;
    }


    /**
     * Transform json data from FAdNetwork to Bidders config and FAdsParams settings
     *
     * @param fAdsParams  - parameters for Banner, Rewarded and Interstitial
     * @param networkData - JSON structure from Server
     */
    public static void transform(@NotNull FAdsParams fAdsParams, @NotNull JSONObject networkData) {

        try {

            // Cleared first so a format missing from the new data keeps no bidders from the
            // previous config. The sequential and hardware flags are not reset.
            fAdsParams.getBannerBidders().clear();
            fAdsParams.getInterstitialBidders().clear();
            fAdsParams.getRewardedBidders().clear();

            if (networkData.has(CommonAdType.KEY_BANNER)) {
                JSONObject banner = networkData.getJSONObject(CommonAdType.KEY_BANNER);
                BiddersConfigMapper.setUpSequentialCaching(banner, CommonAdType.KEY_BANNER, fAdsParams);
                HashMap<String, HashMap<String, String>> bannerBidders = transformToBidders(banner);
                if (bannerBidders != null) {
                    fAdsParams.addBannerBidders(bannerBidders);
                }
                try {
                    setUpFeatureHardwareAcceleration(banner, fAdsParams);
                } catch (JSONException e) {
                    LogManager.Companion.writeLogs("HeaderBidding: ", "error parsing hardwareAcceleration: %s", e.getMessage());
                }
            }

            // Interstitial and rewarded sections skip the hardwareAcceleration lookup.
            if (networkData.has(CommonAdType.KEY_INTERSTITIAL)) {
                JSONObject interstitial = networkData.getJSONObject(CommonAdType.KEY_INTERSTITIAL);
                BiddersConfigMapper.setUpSequentialCaching(interstitial, CommonAdType.KEY_INTERSTITIAL, fAdsParams);
                fAdsParams.addInterstitialBidders(transformToBidders(interstitial));
            }

            if (networkData.has(CommonAdType.KEY_REWARDED)) {
                JSONObject rewarded = networkData.getJSONObject(CommonAdType.KEY_REWARDED);
                BiddersConfigMapper.setUpSequentialCaching(rewarded, CommonAdType.KEY_REWARDED, fAdsParams);
                fAdsParams.addRewardedBidders(transformToBidders(rewarded));
            }
        } catch (Throwable ex) {
            LogManager.Companion.writeLogs("HeaderBidding: ", " error parsing Banner mapper: %s", ex.getMessage());
        }
    }

    @NonNull
    private static HashMap<String, HashMap<String, String>> transformToBidders(@NotNull JSONObject jSection) {

        HashMap<String, HashMap<String, String>> bidders = new HashMap<>();

        try {

            if (jSection.has("bidders")) {
                getMapOfBidders(jSection, bidders, "bidders");
            }
            // Parsed after bidders, so a postBidder with the same name replaces the bidder entry.
            // A failure in bidders skips postBidders, and the map built so far is still returned.
            if (jSection.has("postBidders")) {
                getMapOfBidders(jSection, bidders, "postBidders");
            }
        } catch (Exception ex) {
            LogManager.Companion.writeLogs("HeaderBidding: ", "error parsing transformToBidders: %s", ex.getMessage());
        }

        return bidders;
    }
}
