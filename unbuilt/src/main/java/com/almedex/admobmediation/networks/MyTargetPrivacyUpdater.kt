/*
 * Passes PersonalManager's consent to MyTarget's static privacy settings, and neither method uses
 * its activity argument. GDPR consent is set from consentFlag only when that flag is non-null, and
 * CCPA consent takes isConsentGiven directly. Errors are logged, not rethrown.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.PersonalManager
import com.my.target.common.MyTargetPrivacy

internal object MyTargetPrivacyUpdater : PrivacyUpdater {

    override fun updateGdpr(activity: Activity, personalManager: PersonalManager) {
        try {
            personalManager.consentFlag?.also {
                MyTargetPrivacy.setUserConsent(it)
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logDebug("MyTarget updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.logDebug("MyTarget updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateCcpa(activity: Activity, personalManager: PersonalManager) {
        try {
            // Unlike updateGdpr, this runs whatever consentFlag holds, so a value is sent even
            // when no GDPR choice exists.
            MyTargetPrivacy.setCcpaUserConsent(personalManager.isConsentGiven)
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logDebug("MyTarget updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.logDebug("MyTarget updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

}
