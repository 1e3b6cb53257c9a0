/*
 * Holds a static list of deny rules parsed from JSON, each pairing a network mask with services
 * denied for matching networks, and answers whether a network may use a given service.
 */
package com.almedex.admobmediation;

import org.json.JSONArray;
import org.json.JSONObject;

class FAdsV4DenyRules {

   private static FAdsDenyRule[] rules;

   static class FAdsDenyRule {
      String mask;
      String[] services;
   }

   /**
    * Rules keep their input positions; entries lacking mask or services_deny stay null and are
    * skipped later. Returns true even if some entries were skipped. On a JSON error it returns
    * false but keeps the rules parsed so far. A null or empty array clears all rules.
    */
   protected static boolean parseRules(JSONArray array) {
      if (array == null || array.length() == 0) {
         rules = new FAdsDenyRule[0];
         return false;
      }
      rules = new FAdsDenyRule[array.length()];
      try {
         for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            if (object != null && object.has("mask")
                  && object.has("services_deny")) {
               FAdsDenyRule rule = new FAdsDenyRule();
               rule.mask = object.getString("mask");
               JSONArray services = object.getJSONArray("services_deny");
               rule.services = new String[services.length()];
               for (int j = 0; j < services.length(); j++) {
                  rule.services[j] = services.getString(j);
               }
               rules[i] = rule;
            }
         }
         return true;
      } catch (Exception ex) {
         FAdsV4Utils.logDebug("error parsing file: " + ex.getMessage());
         return false;
      }
   }

   // The first rule whose mask matches the network decides whether the service is denied.
   protected static boolean isAllowed(String network, String service) {
      // With no rules, or with a null argument, everything is allowed. A matching rule ends the
      // search even when the service is not listed in it, and service names compare
      // case-insensitively.
      if (rules == null || rules.length == 0 || network == null || service == null) return true;
      for (FAdsDenyRule rule : rules) {
         if (rule != null && matchesMask(rule.mask, network)) {
            for (int i = 0; i < rule.services.length; i++) {
               if (service.equalsIgnoreCase(rule.services[i])) return false;
            }
            return true;
         }
      }
      return true;
   }

   /**
    * Each '*' becomes one or more word characters and the whole network must match; for example,
    * mask net* matches netX but not net or net-x. Other regex characters in the mask keep their
    * regex meaning. Without '*', the match is exact and case-sensitive.
    */
   private static boolean matchesMask(String mask, String network) {
      if (mask.contains("*")) {
         boolean isMatch = network.matches(mask.replace("*", "(\\w+)"));
         FAdsV4Utils.logDebug(network + " is match: " + isMatch);
         return isMatch;
      } else if (mask.equals(network)) {
         FAdsV4Utils.logDebug(network + " is match: " + mask);
         return true;
      }
      return false;
   }
}
