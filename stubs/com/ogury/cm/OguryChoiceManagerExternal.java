// Stand-in for Ogury's external consent setter: keeps the consent and its source.
package com.ogury.cm;

public class OguryChoiceManagerExternal {
    private static boolean consent;
    private static String consentManager;

    public static void setConsent(boolean value, String managerName) {
        consent = value;
        consentManager = managerName;
    }
}
