/*
 * Maps the personal manager's CCPA opt-out and GDPR consent onto Vungle's privacy settings as
 * boolean statuses. Both calls catch NoClassDefFoundError, raised when the Vungle classes can't be
 * loaded, separately from any other Throwable, so the log shows which case occurred. Neither case
 * propagates to the caller.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManagerAPI
import com.almedex.admobmediation.FAdsUtils
import com.vungle.ads.VunglePrivacySettings

object VungleNetwork : NetworkAPI {
    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // The CCPA status mirrors ccpaOptOut() exactly: an opt-out of true sets the status to
            // true.
            if (personalManager.ccpaOptOut()) {
                VunglePrivacySettings.setCCPAStatus(true)
            } else {
                VunglePrivacySettings.setCCPAStatus(false)
            }
        } catch (ex: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Vungle updateCCPA [NoClassDefFoundError] error: ${ex.localizedMessage}")
        } catch (t: Throwable) {
            FAdsUtils.writeLogs("Vungle updateCCPA [Throwable] error: ${t.localizedMessage}")
        }
    }

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // While consent is still null, setGDPRStatus is not called at all.
            personalManager.isConsentAgree()?.let { isAgree ->
                if (isAgree) {
                    VunglePrivacySettings.setGDPRStatus(true, "")
                } else {
                    VunglePrivacySettings.setGDPRStatus(false, "")
                }
            }
        } catch (ex: NoClassDefFoundError) {
            FAdsUtils.writeLogs("Vungle updateGDPR [NoClassDefFoundError] error: ${ex.localizedMessage}")
        } catch (t: Throwable) {
            FAdsUtils.writeLogs("Vungle updateGDPR [Throwable] error: ${t.localizedMessage}")
        }
    }
}
