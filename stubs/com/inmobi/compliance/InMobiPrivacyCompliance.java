// Stand-in for InMobi's privacy compliance setters (com.inmobi.compliance.InMobiPrivacyCompliance): keeps the do-not-sell flag.
package com.inmobi.compliance;

public class InMobiPrivacyCompliance {
    private static boolean doNotSell;

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }
}
