/*
 * Groups two package-visible string key constants; the private constructor stops the class from
 * being instantiated.
 */
package com.almedex.applovinmax;

final class ConsentKeys {

    private ConsentKeys() {
    }

    protected static final String KEY_CUTOM_IBACONSENT_STRING = "almedex_ub_con_removed";
    protected static final String IABConsent_ConsentString = "IABConsent_ConsentString";
}
