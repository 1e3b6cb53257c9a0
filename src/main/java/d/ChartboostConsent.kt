/*
 * Passes consent state from FAdsPersonalManager to the Chartboost SDK as CCPA and GDPR data-use
 * consent. Each method catches everything it throws and only logs it. NoClassDefFoundError, which
 * the JVM raises when the Chartboost classes are missing at runtime, gets its own log message.
 */
package d

import android.app.Activity
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.GDPR
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.FAdsUtils

object ChartboostConsent : ConsentUpdater {
    override fun updateCcpa(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            Chartboost.addDataUseConsent(
                activity, CCPA(
                    when (personalManager.isSuppressed) {
                        true -> CCPA.CCPA_CONSENT.OPT_OUT_SALE
                        else -> CCPA.CCPA_CONSENT.OPT_IN_SALE
                    }
                )
            )
        } catch (noClassError: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("Chartboost updateCCPA [NoClassDefFoundError] error: " + noClassError.localizedMessage)
        } catch (ex: Throwable) {
            FAdsUtils.logIfDebug("Chartboost updateCCPA [Throwable] error: " + ex.localizedMessage)
        }
    }

    override fun updateGdpr(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            val fAdsResult = personalManager.lastResult
            // A null lastResult sends nothing; true becomes BEHAVIORAL and false becomes
            // NON_BEHAVIORAL.
            if (fAdsResult != null) {
                Chartboost.addDataUseConsent(
                    activity,
                    GDPR(
                        when (fAdsResult) {
                            true -> GDPR.GDPR_CONSENT.BEHAVIORAL
                            else -> GDPR.GDPR_CONSENT.NON_BEHAVIORAL
                        }
                    )
                )
            }
        } catch (noClassError: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("Chartboost updateGDPR [NoClassDefFoundError] error: " + noClassError.localizedMessage)
        } catch (ex: Throwable) {
            FAdsUtils.logIfDebug("Chartboost updateGDPR [Throwable] error: " + ex.localizedMessage)
        }
    }
}
