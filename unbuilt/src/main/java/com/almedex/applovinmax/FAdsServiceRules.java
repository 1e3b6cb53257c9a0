/*
 * Decides whether an ad network may be used for a given consent id, from JSON rules that pair a
 * consent-id mask with the networks it denies. parseRules fills a static rule array once, and
 * isServiceAllowed scans it in order, where the first rule whose mask matches decides the result.
 */
package com.almedex.applovinmax;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.FAdsLogger;

class FAdsServiceRules {

    private static ServiceRule[] rules;

    static class ServiceRule {
        String mask;
        String[] servicesDeny;
    }

    /**
     * Entries lacking "mask" or "services_deny" leave a null slot; a parse error partway leaves
     * earlier rules in place and returns false, while a null or empty array installs an empty rule
     * set.
     */
    protected static boolean parseRules(JSONArray jArray) {
        if (jArray != null && jArray.length() != 0) {
            rules = new ServiceRule[jArray.length()];
            try {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject rule = jArray.getJSONObject(i);
                    if (rule != null && rule.has("mask") && rule.has("services_deny")) {
                        ServiceRule fAdsServiceRule = new ServiceRule();
                        fAdsServiceRule.mask = rule.getString("mask");
                        JSONArray services = rule.getJSONArray("services_deny");
                        fAdsServiceRule.servicesDeny = new String[services.length()];
                        for (int s = 0; s < services.length(); s++) {
                            fAdsServiceRule.servicesDeny[s] = services.getString(s);
                        }
                        rules[i] = fAdsServiceRule;
                    }
                }
                return true;
            } catch (Exception e) {
                FAdsLogger.INSTANCE.log("error parsing file: %s ", e.getMessage());
            }
            return false;
        }
        rules = new ServiceRule[0];
        return false;
    }

    protected static boolean isServiceAllowed(String consentId, String networkName) {
        // With no rules or missing input the service is allowed by default.
        if (rules == null || rules.length == 0 || consentId == null || networkName == null) {
            return true;
        }
        for (ServiceRule rule : rules) {
            if (rule != null && matchesMask(rule.mask, consentId)) {
                for (int s = 0; s < rule.servicesDeny.length; s++) {
                    if (networkName.equalsIgnoreCase(rule.servicesDeny[s])) {
                        return false;
                    }
                }
                // A matching rule that does not list the network allows it outright; later rules
                // are not checked.
                return true;
            }
        }
        return true;
    }

    private static boolean matchesMask(String rule, String allowedValue) {
        boolean isMatch = false;
        if (rule.contains("*")) {
            // Each "*" becomes one or more word characters, and the whole id must match, e.g. mask
            // "eu_*" matches "eu_de" but not "eu_" or "eu_de-1".
            isMatch = allowedValue.matches(rule.replace("*", "(\\w+)"));
            FAdsLogger.INSTANCE.log(allowedValue + " is match: " + isMatch);
        } else if (rule.equals(allowedValue)) {
            FAdsLogger.INSTANCE.log(allowedValue + " is match: " + rule);
            isMatch = true;
        }
        return isMatch;
    }

}
