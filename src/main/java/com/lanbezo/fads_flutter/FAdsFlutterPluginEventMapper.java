/*
 * Turns an event name, a level and a map of typed parameters into one JSONObject for the Flutter
 * side. Each usable map entry becomes an object holding its name, its type code and one value
 * field chosen by that type, and these objects are collected in a "parameters" array.
 */
package com.lanbezo.fads_flutter;

import android.util.Log;

import com.lanbezo.fadscontroler.TypedParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FAdsFlutterPluginEventMapper {
    /**
     * Errors are caught and never thrown. On a failure the returned object holds whatever was put
     * before it, and it has no "parameters" key if the failure happened while the array was being
     * built.
     */
    public static synchronized JSONObject createEventJsonData(final String eventName,
                                                              HashMap<String, TypedParams> map,
                                                              int level,
                                                              final boolean enableLogs,
                                                              final String keyFlutterFadsTag) {
        final JSONObject eventJson = new JSONObject();
        try {
            // A null event name becomes the empty string, so the key is still written.
            eventJson.put("eventName", eventName == null ? "" : eventName);
            eventJson.put("level", level);
            final JSONArray parameters = new JSONArray();
            if (map != null) {
                for (final Map.Entry<String, TypedParams> entry : map.entrySet()) {
                    final String key = entry.getKey();
                    final TypedParams value = entry.getValue();
                    // Entries with no TypedParams or a null inner value are skipped, not written
                    // as empty objects.
                    if (value == null || value.getValue() == null) {
                        continue;
                    }
                    final JSONObject param = new JSONObject();
                    param.put("name", key);
                    param.put("type", value.getType().value());
                    // Types other than these three get only name and type.
                    switch (value.getType()) {
                        case STRING: {
                            param.put("stringValue", value.getValue());
                            break;
                        }
                        case LONG: {
                            // If asLong gives null, the entry keeps only name and type; the DOUBLE
                            // case works the same way.
                            final Long result = value.asLong();
                            if (result != null) {
                                param.put("longValue", result);
                            }
                            break;
                        }
                        case DOUBLE: {
                            final Double result = value.asDouble();
                            if (result != null) {
                                param.put("doubleValue", result);
                            }
                            break;
                        }
                    }
                    parameters.put(param);
                }
            }
            eventJson.put("parameters", parameters);
        } catch (final Throwable ex) {
            if (enableLogs) {
                Log.e(keyFlutterFadsTag, "FAdsFlutterPluginEventMapper, createEventJsonData ex: " + ex.getLocalizedMessage());
            }
        }
        return eventJson;
    }
}
