/*
 * Reports CCPA and GDPR choices from FAdsPersonalManager to VunglePrivacySettings. Each method
 * catches NoClassDefFoundError and any other Throwable and passes the message to logIfDebug.
 */
package d

import android.app.Activity
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.logIfDebug
import com.vungle.ads.VunglePrivacySettings

object VungleConsentUpdater : ConsentUpdater {

    override fun updateCcpa(activity: Activity, personalManager: FAdsPersonalManager) {
        // For example, isSuppressed true becomes setCCPAStatus(false).
        try {
            // Если пользователь отказался - выключаем.
            VunglePrivacySettings.setCCPAStatus(!personalManager.isSuppressed)
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Vungle updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) { // Ловим все остальные
            logIfDebug("Vungle updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateGdpr(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // A null last result makes no call; true or false goes to setGDPRStatus unchanged.
            personalManager.getLastResult()?.let { isOutside ->
                VunglePrivacySettings.setGDPRStatus(isOutside, "")
            }
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Vungle updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) { // Ловим все остальные
            logIfDebug("Vungle updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }
}
