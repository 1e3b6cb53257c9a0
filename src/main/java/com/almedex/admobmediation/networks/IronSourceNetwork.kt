/*
 * Forwards Activity lifecycle events, logger verbosity, and CCPA and GDPR choices to the
 * IronSource SDK. The consent methods catch and log any failure. onPause, onResume and
 * setVerboseLogging call the SDK directly without that guard, so their exceptions pass to the
 * caller.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManagerAPI
import com.almedex.admobmediation.FAdsUtils
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager

/**
 * Class that initialize IronSource of user consents or ccpa options
 */
object IronSourceNetwork: NetworkAPI {

    /**
     * Forwards the host Activity's pause to IronSource; it is paired with onResume below.
     */
    fun onPause(activity: Activity) = IronSource.onPause(activity)

    fun onResume(activity: Activity) = IronSource.onResume(activity)

    fun setVerboseLogging(enableVerboseLogging: Boolean) {
        if (enableVerboseLogging) {
            // Verbose logging sets debug level 0, and otherwise level 3; the numbers go to the
            // IronSource logger unchanged.
            IronSourceLoggerManager.getLogger().setDebugLevel(0)
        } else {
            IronSourceLoggerManager.getLogger().setDebugLevel(3)
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // The opt-out flag is sent as the text "true" or "false" under the "do_not_sell"
            // metadata key.
            IronSource.setMetaData("do_not_sell", personalManager.ccpaOptOut().toString())
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("IronSource updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.writeLogs("IronSource updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManagerAPI) {
        try {
            // A null answer leaves IronSource consent untouched, while true or false is passed on
            // directly.
            val isAgree = personalManager.isConsentAgree()
            if (isAgree != null) {
                IronSource.setConsent(isAgree)
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.writeLogs("IronSource updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) {
            FAdsUtils.writeLogs("IronSource updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }
}
