/*
 * Preference key strings for a consent-removed flag and the IAB consent string.
 */
package com.lanbezo.admobmediation;

final class FAdsPrefKeys {
    private FAdsPrefKeys() {
    }

    protected static final String CONSENT_REMOVED_KEY = "fads_ub_con_removed";
    protected static final String IAB_CONSENT_STRING_KEY = "IABConsent_ConsentString";
}
