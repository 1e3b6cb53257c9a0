/*
 * Pushes privacy choices from FAdsPersonalManager into AppLovinPrivacySettings and toggles the
 * SDK's verbose logging. Each update catches NoClassDefFoundError apart from any other Throwable
 * and passes both to logIfDebug. A missing SDK class or an SDK failure therefore never reaches the
 * caller.
 */
package d

import android.app.Activity
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.logIfDebug
import com.lanbezo.admobmediation.runSafelyWithLabel

object ApplovinConsentUpdater : ConsentUpdater {

    fun enableLogging(activity: Activity?, enable: Boolean) {
        runSafelyWithLabel("Applovin logEnable error") {
            // A null activity skips the call, since getInstance needs a Context.
            activity?.let {
                AppLovinSdk.getInstance(it).settings.setVerboseLogging(enable)
            }
        }
    }

    override fun updateCcpa(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            AppLovinPrivacySettings.setDoNotSell(personalManager.isSuppressed)
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Applovin updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) { // Ловим все остальные
            logIfDebug("Applovin updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateGdpr(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // A null last result sets nothing; true or false is passed through unchanged as the
            // has-user-consent flag.
            personalManager.getLastResult()?.let { isOutside ->
                AppLovinPrivacySettings.setHasUserConsent(isOutside)
            }
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Applovin updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) { // Ловим все остальные
            logIfDebug("Applovin updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }
}
