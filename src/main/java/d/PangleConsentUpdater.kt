/*
 * Maps consent state onto Pangle's single PA consent value through
 * PangleMediationAdapter.setPAConsent. Both methods write that same value, so the later call wins,
 * and in applyConsentToAll the CCPA call runs last. Errors, including missing classes, are logged
 * instead of thrown.
 */
package d

import android.app.Activity
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.FAdsUtils
import com.google.ads.mediation.pangle.PangleMediationAdapter

object PangleConsentUpdater : ConsentUpdater {
    override fun updateGdpr(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            val result = personalManager.lastResult
            // A null result sends nothing; true sends 1 and false sends 0.
            if (result != null) {
                PangleMediationAdapter.setPAConsent(
                    when (result) {
                        true -> 1
                        else -> 0
                    }
                )
            }
        } catch (noClassError: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("Pangle updateGDPR [NoClassDefFoundError] error: " + noClassError.localizedMessage)
        } catch (ex: Throwable) {
            FAdsUtils.logIfDebug("Pangle updateGDPR [Throwable] error: " + ex.localizedMessage)
        }
    }

    override fun updateCcpa(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            when {
                // Example: with lastResult true and isSuppressed true, updateGdpr first sets 1 and
                // this call then sets 0, so Pangle ends at 0.
                personalManager.isSuppressed -> PangleMediationAdapter.setPAConsent(
                    0
                )

                else -> PangleMediationAdapter.setPAConsent(
                    1
                )
            }
        } catch (noClassError: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("Pangle updateCCPA [NoClassDefFoundError] error: " + noClassError.localizedMessage)
        } catch (ex: Throwable) {
            FAdsUtils.logIfDebug("Pangle updateCCPA [Throwable] error: " + ex.localizedMessage)
        }
    }
}
