/*
 * Analytics event kinds, each paired with a short code string that toString returns in place of
 * the constant name.
 */
package com.lanbezo.admobmediation;

public enum AnalyticsEvent {

    INITIALIZATION_CONFIG("in_con"),
    INITIALIZATION_ADMOB("in_am"),
    INITIALIZATION_THIRDPARTY("in_thrd"),
    INITIALIZATION_BANNER("in_b"),
    INITIALIZATION_INTERSTITIAL("in_i"),
    INITIALIZATION_REWARDED("in_r"),
    WAITING_CONSENT("w_cns"),
    CONSENT_GRANTED("cns_gr"),
    SHOW_BANNER("sh_b"),
    SHOW_INTERSTITIAL("sh_i"),
    SHOW_REWARDED("sh_r"),
    LOAD_BANNER("l_b"),
    LOAD_INTERSTITIAL("l_i"),
    LOAD_REWARDED("l_r"),
    SWITCHING_STATE("state");

    final String value;

    AnalyticsEvent(String value) {
        this.value = value;
    }


    /**
     * With this override, INITIALIZATION_BANNER prints as in_b in logs and string concatenation;
     * name() still gives the constant name.
     */
    @Override
    public String toString() {
        return value;
    }
}
