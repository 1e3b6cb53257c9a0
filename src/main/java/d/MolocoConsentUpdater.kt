/*
 * Sends GDPR and CCPA state to Moloco in one step, because MolocoPrivacy.PrivacySettings holds
 * both values. updateCombined does this inside runSafelyWithLabel. updateGdpr and updateCcpa are
 * empty, so this network gets settings only when updateCombined is called.
 */
package d

import android.app.Activity
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.runSafelyWithLabel
import com.moloco.sdk.publisher.privacy.MolocoPrivacy

object MolocoConsentUpdater : ConsentUpdater {

    fun setMolocoPrivacy(personalManager: FAdsPersonalManager) {
        // getLastResult is passed as is, null included, rather than skipping the call on null as
        // the other networks do.
        val privacy = MolocoPrivacy.PrivacySettings(
            isUserConsent = personalManager.getLastResult(),
            isDoNotSell = personalManager.isSuppressed,
        )
        MolocoPrivacy.setPrivacy(privacy)
    }

    override fun updateCombined(activity: Activity, personalManager: FAdsPersonalManager) {
        runSafelyWithLabel("Moloco updateCCPA, error") {
            setMolocoPrivacy(personalManager)
        }
    }

    // Реализация обязательных методов интерфейса
    override fun updateGdpr(activity: android.app.Activity, personalManager: FAdsPersonalManager) {
        // Пусто, логика в updateCombined
    }

    override fun updateCcpa(activity: android.app.Activity, personalManager: FAdsPersonalManager) {
        // Пусто, логика в updateCombined
    }
}
