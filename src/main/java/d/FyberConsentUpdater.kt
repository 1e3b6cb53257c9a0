/*
 * Sends consent state to the Fyber InneractiveAdManager as a GDPR flag and a US privacy string,
 * and switches its log level. Every call is wrapped so that SDK errors, including missing classes,
 * are logged rather than thrown to the caller.
 */
package d

import android.app.Activity
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.FAdsUtils
import com.fyber.inneractive.sdk.external.InneractiveAdManager

object FyberConsentUpdater : ConsentUpdater {
    fun setLogEnabled(isEnabled: Boolean) {
        // Enabled maps to level 0 and disabled to level 7.
        val logLevel = when {
            isEnabled -> 0
            else -> 7
        }
        try {
            InneractiveAdManager.setLogLevel(logLevel)
        } catch (th: Throwable) {
            FAdsUtils.logIfDebug("Fyber logEnable error: ${th.localizedMessage}")
        }
    }

    override fun updateCcpa(context: Activity, personalManager: FAdsPersonalManager) {
        try {
            // Suppressed gives 1YY- and otherwise 1YN-. An inactive manager then overwrites this
            // with 1---, so inactive always ends at 1--- whatever isSuppressed is.
            val vendorString = when {
                personalManager.isSuppressed -> "1YY-"
                else -> "1YN-"
            }
            InneractiveAdManager.setUSPrivacyString(vendorString)
            if (!personalManager.isActive)
                InneractiveAdManager.setUSPrivacyString("1---")
        } catch (noClassError: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("Fyber updateCCPA [NoClassDefFoundError] error: " + noClassError.localizedMessage)
        } catch (ex: Throwable) {
            FAdsUtils.logIfDebug("Fyber updateCCPA [Throwable] error: " + ex.localizedMessage)
        }
    }

    override fun updateGdpr(context: Activity, personalManager: FAdsPersonalManager) {
        try {
            val result = personalManager.lastResult
            // A null result clears stored GDPR data instead of setting false, which keeps
            // "unknown" apart from "refused".
            if (result != null) {
                InneractiveAdManager.setGdprConsent(result)
            } else {
                InneractiveAdManager.clearGdprConsentData()
            }
        } catch (noClassError: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("Fyber updateGDPR [NoClassDefFoundError] error: " + noClassError.localizedMessage)
        } catch (ex: Throwable) {
            FAdsUtils.logIfDebug("Fyber updateGDPR [Throwable] error: " + ex.localizedMessage)
        }
    }
}
