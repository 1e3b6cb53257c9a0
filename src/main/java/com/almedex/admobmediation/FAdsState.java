/*
 * Names the stages of SDK setup, consent and the loading and showing of banner, interstitial and
 * rewarded ads, each paired with a short caption.
 */
package com.almedex.admobmediation;

public enum FAdsState {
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
    final String caption;

    FAdsState(String incomingCaption) {
        this.caption = incomingCaption;
    }

    /**
     * Logging or string concatenation therefore prints the caption, for example "l_b" for
     * LOAD_BANNER rather than the constant's name.
     */
    @Override
    public String toString() {
        return caption;
    }
}
