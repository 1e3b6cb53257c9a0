/*
 * Decides whether an event may be sent to a given network, using deny rules parsed from JSON.
 * formParams replaces the shared static rule array that filterEvent scans. When there are no
 * rules, or either name is null, every event is allowed. Each rule pairs an event mask with a list
 * of denied network names.
 */
package com.almedex.applovinmax;

import org.json.JSONArray;
import org.json.JSONObject;

class FAdsEventProcced {

    /**
     * One array is shared by all callers, and each formParams call replaces the whole array.
     */
    private static FAdsEventParam[] params;

    private static boolean checkEvent(String mask, String requestEventName) {
        boolean result;
        // check whether the mask contains a wildcard
        if (mask.contains("*")) {
            // Each * becomes (\\w+), so "ad_*" matches "ad_click" but not "ad_" or "ad-click"; any
            // other regex characters in the mask keep their regex meaning.
            String newMask = mask.replace("*", "(\\w+)");
            result = requestEventName.matches(newMask);
            FAdsUtils.writeLogs(requestEventName + " is match: " + result);
        } else {
            result = mask.equals(requestEventName);
            if (result)
                FAdsUtils.writeLogs(requestEventName + " is match: " + mask);
        }
        return result;
    }

    protected static boolean filterEvent(String nameEvent, String nameNetwork) {

        if (params == null || params.length == 0 || nameEvent == null || nameNetwork == null) {
            return true;
        }

        for (FAdsEventParam param : params) {
            if (param != null) {
                // Only the first rule whose mask matches decides the result and later rules are
                // not checked, so the order of rules in the JSON matters.
                if (checkEvent(param.eventName, nameEvent)) {
                    for (int j = 0; j < param.servicesDeny.length; j++) {
                        if (nameNetwork.equalsIgnoreCase(param.servicesDeny[j])) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return true;
    }

    protected static boolean formParams(JSONArray jsonArray) {

        if (jsonArray == null || jsonArray.length() == 0) {
            params = new FAdsEventParam[0];
            return false;
        }

        // An entry that lacks either key leaves a null slot, and filterEvent skips null slots.
        params = new FAdsEventParam[jsonArray.length()];
        JSONObject object;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                object = jsonArray.getJSONObject(i);
                if (object != null) {
                    if (object.has("mask") && object.has("services_deny")) {
                        FAdsEventParam param = new FAdsEventParam();
                        param.eventName = object.getString("mask");
                        JSONArray array = object.getJSONArray("services_deny");
                        param.servicesDeny = new String[array.length()];
                        for (int j = 0; j < array.length(); j++) {
                            param.servicesDeny[j] = array.getString(j);
                        }
                        params[i] = param;
                    }
                }
            }
        } catch (Exception e) {
            // After a parse failure, params keeps the rules filled in so far, and the false result
            // reports the failure.
            FAdsUtils.writeLogs("error parsing file: " + e.getMessage());
            return false;
        }

        return true;
    }

    static class FAdsEventParam {
        String eventName;
        String[] servicesDeny;
    }
}
