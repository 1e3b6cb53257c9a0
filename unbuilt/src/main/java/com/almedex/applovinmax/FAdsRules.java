/*
 * Keeps a static table of deny rules parsed from JSON and answers whether a value is allowed for a
 * service name. parseRules must run first to fill the table; until then, and whenever the table is
 * empty, isServiceAllowed allows everything.
 */
package com.almedex.applovinmax;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FAds event rules parser
 */

class FAdsRules {

    private static Rule[] rules;

    /**
     * A mask containing * becomes a regex in which each * needs one or more word characters and
     * the whole value must match, so ad_* matches ad_banner but not ad_; a mask without * needs an
     * exact match.
     */
    private static boolean matchesMask(String ruleMask, String value) {
        boolean isMatch = false;
        if (ruleMask.contains("*")) {
            String valueChecker = ruleMask.replace("*", "(\\w+)");
            isMatch = value.matches(valueChecker);
            FAdsLogger.Holder.instance.log(value + " is match: " + isMatch);
        } else if (ruleMask.equals(value)) {
            isMatch = true;
            FAdsLogger.Holder.instance.log(value + " is match: " + ruleMask);
        }

        return isMatch;
    }

    protected static boolean parseRules(JSONArray jarrRules) {

        if (jarrRules == null || jarrRules.length() == 0) {
            rules = new Rule[0];
            return false;

        } else {
            // Entries lacking mask or services_deny leave a null slot, which isServiceAllowed
            // skips. An exception returns false but keeps the entries filled so far.
            rules = new Rule[jarrRules.length()];
            try {
                for (int i = 0; i < jarrRules.length(); i++) {
                    JSONObject ruleJson = jarrRules.getJSONObject(i);

                    if (ruleJson != null && ruleJson.has("mask") && ruleJson.has("services_deny")) {
                        Rule rule = new Rule();
                        rule.mask = ruleJson.getString("mask");

                        JSONArray servicesDeny = ruleJson.getJSONArray("services_deny");
                        rule.servicesDeny = new String[servicesDeny.length()];
                        for (int k = 0; k < servicesDeny.length(); k++) {
                            rule.servicesDeny[k] = servicesDeny.getString(k);
                        }
                        rules[i] = rule;
                    }
                }
            } catch (Exception e) {
                FAdsLogger.Holder.instance.log("error parsing file: %s ", e.getMessage());
                return false;
            }
        }
        return true;
    }

    protected static boolean isServiceAllowed(String service, String value) {

        if (rules == null || rules.length == 0) {
            return true;
        } else if (service == null || value == null)
            return true;

        for (Rule rule : rules) {
            if (rule != null) {
                // Only the first rule whose mask matches the service decides. The value is denied
                // if it equals a listed entry, ignoring case; otherwise it is allowed, and later
                // rules are not checked.
                if (matchesMask(rule.mask, service)) {
                    for (int i = 0; i < rule.servicesDeny.length; i++) {
                        if (value.equalsIgnoreCase(rule.servicesDeny[i])) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        return true;
    }

    static class Rule {
        String mask;
        String[] servicesDeny;
    }
}
