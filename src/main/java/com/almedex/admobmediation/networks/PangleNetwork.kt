/*
 * Pushes CCPA and GDPR choices from the personal manager into the Pangle mediation adapter as
 * integer flags, 1 for true and 0 for false. Each call catches any Throwable and logs it, so a
 * missing Pangle adapter never stops the caller.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManagerAPI
import com.almedex.admobmediation.FAdsUtils
import com.google.ads.mediation.pangle.PangleMediationAdapter

object PangleNetwork : NetworkAPI {

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // Opting out sends 1; for example, ccpaOptOut() returning true gives setDoNotSell(1).
            PangleMediationAdapter.setDoNotSell(if (personalManager.ccpaOptOut()) 1 else 0)
        } catch (ex: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Pangle updateCCPA [NoClassDefFoundError] error: ${ex.localizedMessage}")
        } catch (t: Throwable) {
            FAdsUtils.writeLogs("Pangle updateCCPA [Throwable] error: ${t.localizedMessage}")
        }
    }

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // Skipped entirely while consent is null; otherwise agreeing maps to 1 and refusing
            // maps to 0.
            personalManager.isConsentAgree()?.let { isAgree ->
                PangleMediationAdapter.setGDPRConsent(if (isAgree) 1 else 0)
            }
        } catch (ex: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Pangle updateGDPR [NoClassDefFoundError] error: ${ex.localizedMessage}")
        } catch (t: Throwable) {
            FAdsUtils.writeLogs("Pangle updateGDPR [Throwable] error: ${t.localizedMessage}")
        }
    }
}
