/*
 * Forwards GDPR and CCPA choices to the IronSource SDK, and also relays activity lifecycle and
 * logging settings to it. The consent methods log and swallow any error, including a missing
 * IronSource class. The lifecycle and logging helpers have no such guard, so their exceptions
 * reach the caller.
 */
package com.almedex.admobmediation.networks

import android.app.Activity
import com.almedex.admobmediation.FAdsPersonalManager
import com.almedex.admobmediation.logDebug
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager

object IronSourceConsentUpdater : ConsentUpdater {

    override fun updateGDPR(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // Skipped entirely when no GDPR choice is recorded, that is, when the consent value is
            // null.
            personalManager.getConsentValue()?.let {
                IronSource.setConsent(it)
            }
        } catch (e: NoClassDefFoundError) {
            logDebug("IronSource updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            logDebug("IronSource updateGDPR [Throwable] error: ${throwable.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // CCPA is sent as a metadata key, with the Boolean rendered as the string "true" or
            // "false".
            IronSource.setMetaData("do_not_sell", personalManager.isPersonalizedAds().toString())
        } catch (e: NoClassDefFoundError) {
            logDebug("IronSource updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            logDebug("IronSource updateCCPA [Throwable] error: ${throwable.localizedMessage}")
        }
    }

    /**
     * Thin pass-throughs to IronSource's lifecycle hooks for the given activity.
     */
    fun onResume(activity: Activity) {
        IronSource.onResume(activity)
    }

    fun onPause(activity: Activity) {
        IronSource.onPause(activity)
    }

    /**
     * Chooses between two fixed debug levels on the shared IronSource logger, depending on the
     * flag.
     */
    fun setLoggingEnabled(enable: Boolean) {
        if (enable) {
            IronSourceLoggerManager.getLogger().setDebugLevel(0)
        } else {
            IronSourceLoggerManager.getLogger().setDebugLevel(3)
        }
    }
}
