/*
 * Holds a static list of deny rules parsed from a JSON array and answers whether an event for a
 * bundle name may go to a service. Each rule pairs a bundle mask, optionally with * wildcards,
 * with the service names to block. Until parseRules has stored at least one rule, every query is
 * allowed; an empty array gives the same result.
 */
package com.almedex.applovinmax;

import com.almedex.applovinmax.logs.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

class FAdsEventFilter {
    private static Rule[] rules;

    /**
     * Returns true only when the whole array parsed. An entry lacking mask or services_deny leaves
     * a null slot, which isAllowed skips. A JSON error returns false but keeps the rules filled so
     * far, because the array was replaced before the loop.
     */
    protected static boolean parseRules(JSONArray localAdapterSettings) {
        if (localAdapterSettings == null || localAdapterSettings.length() == 0) {
            rules = new Rule[0];
            return false;
        }

        rules = new Rule[localAdapterSettings.length()];
        JSONObject jsonObject;

        try {
            for (int i = 0; i < localAdapterSettings.length(); i++) {
                jsonObject = localAdapterSettings.getJSONObject(i);
                if (jsonObject != null &&
                        jsonObject.has("mask") &&
                        jsonObject.has("services_deny")) {

                    Rule rule = new Rule();
                    rule.mask = jsonObject.getString("mask");

                    JSONArray servicesDeny = jsonObject.getJSONArray("services_deny");
                    rule.servicesDeny = new String[servicesDeny.length()];

                    for (int j = 0; j < servicesDeny.length(); j++) {
                        rule.servicesDeny[j] = servicesDeny.getString(j);
                    }

                    rules[i] = rule;
                }
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("error parsing file: %s ", e.getMessage());
            return false;
        }

        return true;
    }

    protected static boolean isAllowed(String bundleName, String serviceName) {
        if (rules == null || rules.length == 0 || bundleName == null || serviceName == null) {
            return true;
        }

        // Only the first rule whose mask matches decides, and later rules are not checked.
        // Example: with rules a.* denying x and a.b denying y, bundle a.b and service y returns
        // true, because a.* matches first. Service names compare case-insensitively.
        for (Rule rule : rules) {
            if (rule == null) continue;

            if (matchesMask(rule.mask, bundleName)) {
                for (int i = 0; i < rule.servicesDeny.length; i++) {
                    if (serviceName.equalsIgnoreCase(rule.servicesDeny[i])) {
                        return false;
                    }
                }

                return true;
            }
        }

        return true;
    }

    private static boolean matchesMask(String rule, String condition) {
        if (rule.contains("*")) {
            // Each * becomes one or more word characters, and the whole bundle name must match.
            // Other characters keep their regex meaning, so a dot matches any character: com.*
            // matches com.app but not com.my.app.
            String adjustedRule = rule.replace("*", "(\\w+)");
            boolean match = condition.matches(adjustedRule);
            LogManager.Companion.writeLogs(condition + " is match: " + match);
            return match;
        } else {
            // Without a wildcard, the mask must equal the bundle name exactly, with case counting.
            boolean match = rule.equals(condition);
            if (match) {
                LogManager.Companion.writeLogs(condition + " is match: " + rule);
            }
            return match;
        }
    }

    static class Rule {
        String mask;
        String[] servicesDeny;
    }
}
