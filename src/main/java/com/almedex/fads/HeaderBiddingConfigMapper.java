/*
 * Turns a JSON ad config into per-format bidder maps on FAds.FAdsParams. For each of "banner",
 * "interstitial" and "rewarded" that is present, its "bidders" array becomes a map from each
 * bidder's "name" to its "params" object, with values flattened to strings. Nested JSON is
 * converted recursively through fromJson, toMap and toList. It also parses comma-separated
 * "key:value" strings into maps.
 */
package com.almedex.fads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HeaderBiddingConfigMapper {
    protected HeaderBiddingConfigMapper() {
    }

    public static void transform(FAds.FAdsParams params, JSONObject configObj) {
        try {
            // All three lists are cleared first, so formats absent from configObj end with no
            // bidders. An exception part-way stops the remaining formats; for example, a bad
            // "banner" block leaves interstitial and rewarded empty.
            params.getBannerBidders().clear();
            params.getInterstitialBidders().clear();
            params.getRewardedBidders().clear();

            if (configObj.has(HeaderBiddingValues.KEY_BANNER)) {
                JSONObject bannerCfgObj = configObj.getJSONObject(HeaderBiddingValues.KEY_BANNER);
                params.addBannerBidders(transformToBidders(bannerCfgObj));
            }

            if (configObj.has(HeaderBiddingValues.KEY_INTERSTITIAL)) {
                JSONObject interstitialCfgObj = configObj.getJSONObject(HeaderBiddingValues.KEY_INTERSTITIAL);
                params.addInterstitialBidders(transformToBidders(interstitialCfgObj));
            }

            if (configObj.has(HeaderBiddingValues.KEY_REWARDED)) {
                JSONObject rewardCfgObj = configObj.getJSONObject(HeaderBiddingValues.KEY_REWARDED);
                params.addRewardedBidders(transformToBidders(rewardCfgObj));
            }
        } catch (Exception exception) {
            FAdsUtils.writeLogs("HeaderBidding: error parsing PrebidConfigMapper: " + exception.getMessage());
        }
    }

    /**
     * Example: "hb_bidder: appnexus, hb_price:0.5" gives {hb_bidder=appnexus, hb_price=0.5}. Items
     * without a colon are skipped, a later duplicate key wins, and null input gives an empty map.
     * A value that itself contains ':' keeps only the text before it.
     */
    public static HashMap<String, String> stringToHashMap(String stringCfgData) {
        HashMap<String, String> hasMap = new HashMap<>();
        try {
            String[] stringItems = new String[]{};

            if (stringCfgData != null) {
                stringItems = stringCfgData.split(",");
            }

            for (String elementValue:stringItems) {
                String[] curElem = elementValue.split(":");
                if (curElem.length > 1){
                    hasMap.put(curElem[0].trim(), curElem[1].trim());
                }
            }

        } catch (Exception exception) {
            FAdsUtils.writeLogs("HeaderBidding: error parsing stringToHasMap: " + exception.getMessage());
        }
        return hasMap;
    }


    /**
     * Парсим json данные в нашу настройку на бидинг
     */
    private static HashMap<String, HashMap<String, String>> transformToBidders(JSONObject jsonObject) {
        try {
            // A later bidder with the same name overwrites an earlier one. Items without "name"
            // are skipped. An item with a name but no "params" throws, and then the whole method
            // returns null.
            HashMap<String, HashMap<String, String>> curBidderData = new HashMap<>();
            if (jsonObject.has(HeaderBiddingValues.KEY_BIDDERS)) {
                JSONArray arrayBidders = jsonObject.getJSONArray(HeaderBiddingValues.KEY_BIDDERS);
                for (int index = 0; index < arrayBidders.length(); index++) {
                    JSONObject itemBidder = arrayBidders.getJSONObject(index);

                    if (itemBidder.has(HeaderBiddingValues.KEY_BIDDERS_NAME)) {
                        curBidderData.put(itemBidder.getString(HeaderBiddingValues.KEY_BIDDERS_NAME), toMap(itemBidder.getJSONObject(HeaderBiddingValues.KEY_BIDDERS_PARAMS)));
                    }
                }
                // Returns null when the object has no "bidders" array or parsing fails.
                return curBidderData;
            }
        } catch (Exception exception) {
            FAdsUtils.writeLogs("HeaderBidding: error parsing transformToBidders: " + exception.getMessage());
        }
        return null;
    }

    private static HashMap<String, String> toMap(JSONObject object) throws JSONException {
        HashMap<String, String> map = new HashMap();
        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);
            // Every value is stringified. A nested object becomes its HashMap text, e.g.
            // {"a":{"b":1}} maps "a" to "{b=1}". JSON null becomes "null".
            map.put(key, String.valueOf(fromJson(value)));
        }
        return map;
    }

    private static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            list.add(fromJson(value));
        }
        return list;
    }

    private static Object fromJson(Object json) throws JSONException {
        // JSONObject.NULL is turned into a real null before stringifying.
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
}
