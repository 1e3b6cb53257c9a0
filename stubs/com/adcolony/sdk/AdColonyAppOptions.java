// Stand-in for AdColony's AdColonyAppOptions (the AdColony SDK can't be had here): the privacy
// frameworks that apply and the consent given under each.
package com.adcolony.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdColonyAppOptions {
    final Map<String, Boolean> frameworks = new HashMap<>();
    final Map<String, String> consents = new HashMap<>();

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        frameworks.put(framework, required);
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) {
        consents.put(framework, consent);
        return this;
    }
}
