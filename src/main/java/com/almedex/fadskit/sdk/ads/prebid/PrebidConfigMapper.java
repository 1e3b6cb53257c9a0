/*
 * Converts Prebid configuration between formats: stringToHashMap parses a flat "key:value,"
 * keyword string into a map, and private helpers walk org.json trees into Java maps and lists.
 * fromJson, toMap and toList recurse into one another, with toMap flattening every value to its
 * String.valueOf form, so nested structures survive only as text. transformToBidders uses toMap to
 * index each entry of the "bidders" array by its "name", keeping that entry's "params" as a string
 * map. Parsing errors are caught and logged, giving an empty map or null instead of an exception.
 */
package com.almedex.fadskit.sdk.ads.prebid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.almedex.fadskit.sdk.logs.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrebidConfigMapper {

    protected PrebidConfigMapper() {
    }

    /**
     * Keys read from bidder configuration JSON: an array under "bidders" whose elements carry
     * "name" and "params".
     */
    public static final String KEY_BIDDERS = "bidders";
    public static final String KEY_BIDDERS_NAME = "name";
    public static final String KEY_BIDDERS_PARAMS = "params";

    /**
     * Maps JSONObject.NULL to null, objects to maps and arrays to lists, and returns other values
     * such as strings and numbers as they are.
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
     * Trying to find from string "key1:val1,key2:val2" pattern
     *
     * @param keywords string values
     */
    @NonNull
    public static HashMap<String, String> stringToHashMap(@Nullable String keywords) {
        // The map is returned in every case, empty for null or unparsable input, so callers need
        // no null check.
        HashMap<String, String> keywordMap = new HashMap<>();
        try {
            String keywordsString = keywords != null ? keywords : "";
            String[] params = keywordsString.split(",");
            for (String param : params) {
                // Only the first two pieces are kept: " k : v " gives k→v after trimming, "a:b:c"
                // gives a→b, and a piece with no value, such as "a:" or the empty text after a
                // trailing comma, is dropped.
                String[] keyValue = param.split(":");
                if (keyValue != null && keyValue.length > 1) {
                    // A repeated key keeps its last value.
                    keywordMap.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        } catch (Exception e) {
            LogManager.Companion.log("Error parsing stringToHasMap: " + e.getMessage());
        }
        return keywordMap;
    }

    @Nullable
    private static HashMap<String, HashMap<String, String>> transformToBidders(@NotNull JSONObject jsonObject) {

        try {
            HashMap<String, HashMap<String, String>> map = new HashMap<>();
            // Without a "bidders" key the method returns null, while a present but empty array
            // returns an empty map.
            if (jsonObject.has(KEY_BIDDERS)) {
                JSONArray priceFloors = jsonObject.getJSONArray(KEY_BIDDERS);
                for (int i = 0; i < priceFloors.length(); i++) {
                    JSONObject jsonObj = priceFloors.getJSONObject(i);
                    if (jsonObj.has(KEY_BIDDERS_NAME)) {
                        // Entries lacking "name" are skipped, but a named entry without an object
                        // under "params" throws, and the catch then discards the whole result and
                        // returns null; a repeated name keeps the last entry.
                        map.put(jsonObj.getString(KEY_BIDDERS_NAME), toMap(jsonObj.getJSONObject(KEY_BIDDERS_PARAMS)));
                    }
                }
                return map;
            }
        } catch (Exception e) {
            LogManager.Companion.log("Error parsing transformToBidders: " + e.getMessage());
        }
        return null;
    }

    /**
     * Converts each element through fromJson in order, so nested arrays and objects become lists
     * and maps.
     */
    private static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static HashMap<String, String> toMap(JSONObject object) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        Iterator keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = fromJson(object.get(key));
            // String.valueOf turns a JSON null into the text "null" and a nested object into its
            // map text, so {"a":{"b":1}} gives a→"{b=1}".
            map.put(key, String.valueOf(value));
        }
        return map;
    }

}
