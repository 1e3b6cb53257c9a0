/*
 * Turns a JSON ad configuration into bidder maps for each ad type on an FAdsParams object, and
 * parses comma-separated "key:value" strings into maps. transform clears the three bidder
 * collections, then for each section present ("banner", "interstitial", "rewarded") has
 * transformToBidders map each bidder name to its params. toMap and fromJson recurse into each
 * other, flattening every param value to a string. Errors are logged, not thrown, so callers get
 * partial or empty results instead of exceptions.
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
public final class ConfigMapper {

    protected ConfigMapper() { }

    /**
     * Recurses through toMap and toList; JSONObject.NULL becomes Java null, which toMap then
     * stores as the string "null".
     */
    private static java.lang.Object fromJson(java.lang.Object json) throws JSONException {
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

    private static void setUpFeatureHardwareAcceleration(JSONObject json, FAdsParams helper) throws JSONException {
        if (json.has("hardwareAcceleration")) {
            // Only the number 1 enables it, and 0, 2 or any other number disables it; a value that
            // is not a number throws, and the caller logs that.
            helper.setHardwareAcceleration(json.getInt("hardwareAcceleration") == 1);
        }
    }

    public static HashMap<String, String> stringToHashMap(@Nullable String pairs) {
        HashMap<String, String> map = new HashMap<>();
        try {
            String[] params = new String[0];
            if (pairs != null) {
                // Null input gives an empty map. Example: "a:1, b : 2,c" gives {a=1, b=2}, because
                // "c" has no colon and is skipped. "k:v:w" keeps only k=v, and a repeated key
                // keeps its last value.
                params = pairs.split(",");
            }
            for (String param : params) {
                String[] keyAndValue = param.split(":");
                if (keyAndValue.length > 1) {
                    map.put(keyAndValue[0].trim(), keyAndValue[1].trim());
                }
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("HeaderBidding: error parsing stringToHasMap: " + e.getMessage());
        }
        return map;
    }

    private static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList<java.lang.Object>();
        for (int i = 0; i < array.length(); i++) {
            java.lang.Object value = fromJson(array.get(i));
            list.add(value);
        }
        return list;
    }

    /**
     * Nested objects and arrays are converted first and then stored through String.valueOf, so
     * {"x":{"y":1}} stores x as the string "{y=1}".
     */
    private static HashMap<String, String> toMap(JSONObject object) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        Iterator keysIterator = object.keys();
        while (keysIterator.hasNext()) {
            String key = (String) keysIterator.next();
            java.lang.Object value = fromJson(object.get(key));
            map.put(key, String.valueOf(value));
        }
        return map;
    }

    public static void transform(@NotNull FAdsParams helper, @NotNull JSONObject json) {
        try {
            // Cleaning up for preventing of appending
            helper.getBannerBidders().clear();
            helper.getInterstitialBidders().clear();
            helper.getRewardedBidders().clear();

            // A failure in any section skips the sections after it, but earlier sections stay
            // applied, since the outer catch only logs.
            if (json.has("banner")) {
                JSONObject banner = json.getJSONObject("banner");
                HashMap<String, HashMap<String, String>> result = transformToBidders(banner);
                if (result != null) {
                    helper.addBannerBidders(result);
                }
                try {
                    // Has its own try, so a bad hardwareAcceleration value does not stop
                    // interstitial and rewarded parsing.
                    setUpFeatureHardwareAcceleration(banner, helper);
                } catch (JSONException e) {
                    FAdsUtils.writeLogs("HeaderBidding: error parsing hardwareAcceleration: " + e.getMessage());
                }
            }
            if (json.has("interstitial")) {
                JSONObject banner = json.getJSONObject("interstitial");
                helper.addInterstitialBidders(transformToBidders(banner));
            }
            if (json.has("rewarded")) {
                JSONObject banner = json.getJSONObject("rewarded");
                helper.addRewardedBidders(transformToBidders(banner));
            }
        } catch (Throwable e) {
            FAdsUtils.writeLogs("HeaderBidding: error parsing Banner mapper: " + e.getMessage());
        }
    }

    private static HashMap<String, HashMap<String, String>> transformToBidders(@NotNull JSONObject json) {
        HashMap<String, HashMap<String, String>> bidders = new HashMap<>();
        try {
            if (json.has("bidders")) {
                JSONArray mappings = json.getJSONArray("bidders");
                // Rules without "name" are skipped, and a repeated name overwrites the earlier
                // entry. A named rule with no "params" object throws, which ends the loop, but the
                // bidders gathered so far are still returned.
                for (int i = 0; i < mappings.length(); i++) {
                    JSONObject rule = mappings.getJSONObject(i);
                    if (rule.has("name")) {
                        bidders.put(
                                rule.getString("name"),
                                toMap(rule.getJSONObject("params"))
                        );
                    }
                }
            }
        } catch (Exception e) {
            FAdsUtils.writeLogs("HeaderBidding: error parsing transformToBidders: " + e.getMessage());
        }
        return bidders;
    }
}
