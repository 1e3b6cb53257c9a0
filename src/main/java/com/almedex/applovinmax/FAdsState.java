/*
 * Lists the ad lifecycle states, each carrying a short key that is used as its string form.
 */
package com.almedex.applovinmax;

public enum FAdsState {
    INITIALIZATION_CONFIG("in_con"),
    INITIALIZATION_APPLOVIN_MAX("in_mp"),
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

    final String key;

    FAdsState(String key) {
        this.key = key;
    }

    /**
     * Returns the short key instead of the constant name, so the result of name() and toString()
     * differ, e.g. LOAD_BANNER prints as "l_b".
     */
    @Override
    public String toString() {
        return key;
    }
}
