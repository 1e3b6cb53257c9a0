/*
 * Forwards privacy choices from FAdsPersonalManager to the IronSource SDK and relays the host
 * Activity's resume and pause to it. The consent methods turn values into the forms IronSourceAds
 * takes and send any error, including a missing SDK class, to logIfDebug.
 */
package d

import android.app.Activity
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.logIfDebug
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager
import com.unity3d.ironsourceads.IronSourceAds

object IronSourceConsentUpdater : ConsentUpdater {

    fun onResume(activity: Activity) {
        IronSource.onResume(activity)
    }

    fun onPause(activity: Activity) {
        IronSource.onPause(activity)
    }

    fun setLogEnabled(enable: Boolean) {
        // 0: Verbose (Подробно), 3: Error (Только ошибки)
        val currentLogLevel = if (enable) 0 else 3
        // Unlike the consent methods, this call and the lifecycle relays have no try/catch, so
        // their failures reach the caller.
        IronSourceLoggerManager.getLogger().setDebugLevel(currentLogLevel)
    }

    override fun updateCcpa(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            val isSuppressed = personalManager.isSuppressed
            // The flag goes in as the string "true" or "false" under the "do_not_sell" metadata
            // key. For example, isSuppressed true is sent as "true".
            IronSourceAds.setMetaData("do_not_sell", isSuppressed.toString())
        } catch (e: NoClassDefFoundError) {
            logIfDebug("IronSource updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) { // Ловим все остальные
            logIfDebug("IronSource updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateGdpr(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // A null last result sends nothing; otherwise the Boolean goes to setConsent
            // unchanged.
            personalManager.getLastResult()?.let { isOutside ->
                IronSourceAds.setConsent(isOutside)
            }
        } catch (e: NoClassDefFoundError) {
            logIfDebug("IronSource updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) { // Ловим все остальные
            logIfDebug("IronSource updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }
}
