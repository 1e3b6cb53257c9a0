/*
 * Checks how the parser turns one consent information value, 3, into a status. It first reads the
 * consent type stored in the xCMP_internal preferences, and when none is stored it reads the IAB
 * purpose string in the default preferences. Another input, 9, maps to -1.
 */
package com.lanbezo.fadscontroler.tcfconsentxcmp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How an obtained xCMP consent is told apart: by the SDK's stored consent type, else by the IAB purposes. */
@RunWith(RobolectricTestRunner.class)
public class FAdsTCFxCMPConsentStateParserTest {

    /**
     * All the cases below pass 3 and differ only in the stored preferences.
     */
    private int obtained(Context context) {
        return FAdsTCFxCMPConsentStateParser.Companion.convertConsentInformationToConsentStatus(context, 3);
    }

    @Test
    public void obtainedIsSplitByTheStoredTypeThenByThePurposes() {
        Context context = RuntimeEnvironment.getApplication();
        // A stored "reject-all" type gives 7 without the purposes being read.
        context.getSharedPreferences("xCMP_internal", Context.MODE_PRIVATE).edit().putString("x_consent_type", "reject-all").commit();
        assertEquals(7, obtained(context));

        // Clearing the stored type makes the parser read IABTCF_PurposeConsents instead. Eleven 1s
        // give 6, and a 0 in third place gives 5.
        context.getSharedPreferences("xCMP_internal", Context.MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABTCF_PurposeConsents", "11111111111").commit();
        assertEquals(6, obtained(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABTCF_PurposeConsents", "11011111111").commit();
        assertEquals(5, obtained(context));
        assertEquals(-1, FAdsTCFxCMPConsentStateParser.Companion.convertConsentInformationToConsentStatus(context, 9));
    }
}
