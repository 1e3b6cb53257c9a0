/*
 * Keeps a static list of deny rules parsed from JSON and answers whether an event type may go to
 * the service named by a params string. parseRules replaces the whole list on every call.
 * isAllowed finds the first non-null rule whose mask matches the event type and rejects the params
 * string only if that rule's deny list contains it.
 */
package com.lanbezo.applovinmax;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

abstract class FAdsEventFilter {

    /**
     * Null until parseRules first runs; isAllowed treats a null or empty list as allow-all.
     */
    private static Rule[] rules;

    /**
     * mask is an event name in which each * is a wildcard; servicesDeny holds names that are
     * compared with the params string ignoring case.
     */
    public static class Rule {
        String mask;
        String[] servicesDeny;
    }

    public static boolean parseRules(JSONArray rulesJson) {
        // Null or empty input installs an empty list and returns false, which turns filtering off.
        if (rulesJson == null || rulesJson.length() == 0) {
            rules = new Rule[0];
            return false;
        }
        // The list is sized before parsing. Entries that lack mask or services_deny stay null and
        // are skipped by isAllowed. If parsing throws partway through, the partially filled list
        // stays in place and the method returns false.
        FAdsEventFilter.rules = new Rule[rulesJson.length()];
        try {
            for (int i = 0; i < rulesJson.length(); i++) {
                JSONObject rule = rulesJson.getJSONObject(i);
                if (rule != null && rule.has("mask") && rule.has("services_deny")) {
                    Rule filterRule = new Rule();
                    filterRule.mask = rule.getString("mask");
                    JSONArray deny = rule.getJSONArray("services_deny");
                    filterRule.servicesDeny = new String[deny.length()];
                    for (int j = 0; j < deny.length(); j++) {
                        filterRule.servicesDeny[j] = deny.getString(j);
                    }
                    rules[i] = filterRule;
                }
            }
            return true;
        } catch (Exception e) {
            Logger.Default.printLog("error parsing file: %s ", new Object[]{e.getMessage()});
        }
        return false;
    }

    public static boolean isAllowed(String eventType, String params) {
        if (rules == null || rules.length == 0 || eventType == null || params == null) {
            return true;
        }
        // Only the first matching non-null rule decides the result; later rules are never
        // consulted. Example: with rules {mask "ad_*", deny ["x"]} then {mask "ad_show", deny
        // ["y"]}, event "ad_show" with service "y" returns true, because the first rule matches
        // and does not list "y".
        for (Rule rule : rules) {
            if (rule != null) {
                if (matchesMask(rule.mask, eventType)) {
                    for (int i = 0; i < rule.servicesDeny.length; i++) {
                        if (params.equalsIgnoreCase(rule.servicesDeny[i])) {
                            return false;
                        }
                    }
                } else {
                    continue;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Each * becomes (\w+), so it stands for one or more word characters, and the whole event type
     * must match. The rest of the mask is read as regex syntax. Example: "ad_*" matches "ad_show"
     * but not "ad_" or "ad_show-1". A mask with no * needs exact, case-sensitive equality.
     */
    private static boolean matchesMask(String mask, String eventType) {
        if (mask.contains("*")) {
            boolean isMatch = eventType.matches(mask.replace("*", "(\\w+)"));
            Logger.Default.printLog(eventType + " is match: " + isMatch);
            return isMatch;
        } else if (mask.equals(eventType)) {
            Logger.Default.printLog(eventType + " is match: " + mask);
            return true;
        } else {
            return false;
        }
    }
}
