/*
 * Sends consent state to InMobi as a GDPR JSON object and a do-not-sell flag, and switches the SDK
 * log level between DEBUG and NONE. GDPR and logging failures are caught and logged.
 */
package d

import android.app.Activity
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.FAdsUtils
import com.google.ads.mediation.inmobi.InMobiConsent
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk
import org.json.JSONObject

object InMobiConsentUpdater : ConsentUpdater {
    override fun updateGdpr(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // Nothing is sent when lastResult is null. True gives availability true with gdpr "1",
            // and false gives availability false with gdpr "0".
            personalManager.lastResult?.let {
                val gdprConsentObject = JSONObject()
                gdprConsentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, it)
                gdprConsentObject.put("gdpr", if (it) "1" else "0")
                InMobiConsent.updateGDPRConsent(gdprConsentObject)
            }
        } catch (noClassError: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("InMobi updateGDPR [NoClassDefFoundError] error: " + noClassError.localizedMessage)
        } catch (ex: Throwable) {
            FAdsUtils.logIfDebug("InMobi updateGDPR [Throwable] error: " + ex.localizedMessage)
        }
    }

    override fun updateCcpa(activity: Activity, personalManager: FAdsPersonalManager) {
        // This call has no try/catch, unlike the other methods, so an exception here reaches the
        // caller; in applyConsentToAll that stops the updaters listed after InMobi.
        InMobiPrivacyCompliance.setDoNotSell(personalManager.isSuppressed)
    }

    fun setLogEnabled(isEnabled: Boolean) {
        try {
            InMobiSdk.setLogLevel(
                when {
                    isEnabled -> InMobiSdk.LogLevel.DEBUG
                    else -> InMobiSdk.LogLevel.NONE
                }
            )
        } catch (th: Throwable) {
            FAdsUtils.logIfDebug("InMobi logEnable error: ${th.localizedMessage}")
        }
    }
}
