/*
 * Keeps deny rules parsed from a JSON array and answers whether a service may be used for a given
 * slot. parseDenyRules replaces the static rule array. isServiceAllowed scans it in order; the
 * first rule whose mask matches the slot decides, denying only when the service name is listed. A
 * missing argument or rule set means allowed.
 */
package com.lanbezo.admobmediation;

import org.json.JSONArray;
import org.json.JSONObject;

class FAdsDenyRules {

    /**
     * Null before the first parse; entries stay null for skipped JSON items.
     */
    private static DenyRule[] denyRules;

    public FAdsDenyRules() {}

    /**
     * true if not denied; the first rule whose mask matches decides
     */
    public static boolean isServiceAllowed(String slotId, String fromUI) {
        if (denyRules == null) {
            return true;
        }
        if (denyRules.length == 0) {
            return true;
        }
        if (slotId == null || fromUI == null) {
            return true;
        }
        for (DenyRule rule : denyRules) {
            if (rule == null) {
                continue;
            }
            if (!maskMatches(rule.mask, slotId)) {
                continue;
            }
            // so, we have mask and slotId that match. return false if service is denied
            for (int i = 0; i < rule.services.length; i++) {
                if (fromUI.equalsIgnoreCase(rule.services[i])) {
                    return false; // denied
                }
            }
            // A matching rule that does not list the service still ends the search; later rules
            // are not consulted.
            return true;
        }

        return true;
    }

    /**
     * @return true if parsing successful
     */
    public static boolean parseDenyRules(JSONArray pDenyRules) {
        if (pDenyRules == null || pDenyRules.length() == 0) {
            // An empty array leaves every service allowed, though false is returned.
            denyRules = new DenyRule[0];
            return false;
        }
        // Sized to the input so indexes line up. Items lacking mask or services_deny keep a null
        // slot, which isServiceAllowed skips.
        denyRules = new DenyRule[pDenyRules.length()];
        try {
            for (int rulesIndex = 0; rulesIndex < pDenyRules.length(); rulesIndex++) {
                final JSONObject jsonObject = pDenyRules.getJSONObject(rulesIndex);
                if (jsonObject == null || !jsonObject.has("mask") || !jsonObject.has("services_deny")) {
                    continue;
                }
                DenyRule rule = new DenyRule();
                rule.mask = jsonObject.getString("mask");
                final JSONArray deny = jsonObject.getJSONArray("services_deny");

                rule.services = new String[deny.length()];

                for (int i = 0; i < deny.length(); i++) {
                    rule.services[i] = deny.getString(i);
                }

                denyRules[rulesIndex] = rule;
            }
            return true;
        } catch (Exception e) {
            // Rules stored before the failure stay in effect.
            FAdsUtils.logIfDebug("error parsing file: " + e.getMessage());
            return false;
        }
    }

    /**
     * Each '*' in the mask matches a run of word characters.
     */
    private static boolean maskMatches(String mask, String slotId) {
        if (mask.contains("*")) {
            // Example: "ad_*" becomes "ad_(\w+)". That matches "ad_open" but not "ad_" or
            // "ad_x-1", since matches needs the whole string and \w excludes '-'. Other regex
            // characters in the mask keep their regex meaning.
            String maskReplaced = mask.replace("*", "(\\w+)");
            boolean isMatch = slotId.matches(maskReplaced);
            FAdsUtils.logIfDebug(slotId + " is match: " + isMatch);
            return isMatch;
        } else {
            // Exact and case-sensitive, unlike the service comparison.
            if (mask.equals(slotId)) {
                FAdsUtils.logIfDebug(slotId + " is match: " + mask);
                return true;
            } else {
                return false;
            }
        }
    }

    static public class DenyRule {
        String mask;
        String[] services;
    }
}
