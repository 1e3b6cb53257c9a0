/*
 * Holds a process-wide list of rules, loaded from a JSON array, that deny named services to
 * package names matching a mask. parseRules replaces the static rules array and must run before
 * isAllowed has any effect; until then, or after an empty input, every check allows. isAllowed
 * walks the rules in order, and the first rule whose mask matches the package decides the answer.
 */
package com.almedex.admobmediation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FAdsServiceDenyRules {

    static class FAdsMaskRule {
        String mask;
        String[] servicesDeny;
    }

    private static boolean matchesMask(String mask, String inputString) {
        boolean isMatch = false;
        if (mask.contains("*")) {
            // Each * becomes one or more word characters and the whole name must match: mask
            // "app*" compiles to "app(\w+)", so "app12" matches but "app" alone does not.
            Pattern pattern = Pattern.compile(mask.replace("*", "(\\w+)"));
            Matcher matcher = pattern.matcher(inputString);
            isMatch = matcher.matches();
            FAdsUtils.writeLogs(inputString + " is match: " + isMatch);

        } else if (mask.equals(inputString)) {
            isMatch = true;
            FAdsUtils.writeLogs(inputString + " is match: " + mask);
        }
        return isMatch;
    }

    private static FAdsMaskRule[] rules;

    public static boolean parseRules(JSONArray masks) {

        if (masks == null || masks.length() == 0) {
            rules = new FAdsMaskRule[0];
            return false;
        }

        rules = new FAdsMaskRule[masks.length()];
        try {
            for (int i = 0; i < masks.length(); i++) {
                JSONObject mask = masks.getJSONObject(i);
                if (mask != null && mask.has("mask") && mask.has("services_deny")) {
                    FAdsMaskRule rule = new FAdsMaskRule();
                    rule.mask = mask.getString("mask");

                    JSONArray servicesDeny = mask.getJSONArray("services_deny");
                    rule.servicesDeny = new String[servicesDeny.length()];

                    for (int j = 0; j < servicesDeny.length(); j++) {
                        rule.servicesDeny[j] = servicesDeny.getString(j);
                    }

                    // An entry lacking either key leaves its slot null, and isAllowed skips null
                    // slots. If an exception stops the loop, the slots filled so far stay in rules
                    // even though false is returned.
                    rules[i] = rule;
                }
            }
            return true;
        } catch (Exception e) {
            FAdsUtils.writeLogs("error parsing file: " + e.getMessage());
            return false;
        }
    }



    public static boolean isAllowed(String packageName, String service) {

        if (rules == null || rules.length == 0 || packageName == null || service == null) {
            return true;
        }

        for (FAdsMaskRule rule : rules) {
            if (rule != null && matchesMask(rule.mask, packageName)) {
                for (int i = 0; i < rule.servicesDeny.length; i++) {
                    // Service names compare case-insensitively, while masks are matched
                    // case-sensitively.
                    if (service.equalsIgnoreCase(rule.servicesDeny[i])) {
                        return false;
                    }
                }
                // A matching rule that does not list the service allows it, and later rules are
                // not consulted.
                return true;
            }
        }
        return true;
    }
}
