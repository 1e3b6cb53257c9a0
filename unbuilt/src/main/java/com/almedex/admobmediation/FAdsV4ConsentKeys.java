/*
 * String keys for stored consent-related values; the private constructor blocks instantiation.
 */
package com.almedex.admobmediation;

final class FAdsV4ConsentKeys {
    private FAdsV4ConsentKeys() { }
    protected static final String CONSENT_STRING_KEY = "IABConsent_ConsentString";
    protected static final String UB_CON_REMOVED_KEY = "almedex_ub_con_removed";
}
