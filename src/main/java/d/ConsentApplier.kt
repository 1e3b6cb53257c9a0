/*
 * Pushes the current consent state to every mediation network in one pass. The ten listed updaters
 * each get updateGdpr and then updateCcpa, in list order. MolocoConsentUpdater is handled last,
 * through updateCombined only.
 */
package d

import android.app.Activity
import com.lanbezo.admobmediation.FAdsPersonalManager

object ConsentApplier {
    fun applyConsentToAll(activity: Activity, personalManager: FAdsPersonalManager) {
        val providers = listOf(
            ApplovinConsentUpdater,
            FyberConsentUpdater,
            InMobiConsentUpdater,
            IronSourceConsentUpdater,
            PangleConsentUpdater,
            MintegralConsentUpdater,
            OguryConsentUpdater,
            UnityConsentUpdater,
            VungleConsentUpdater,
            ChartboostConsent
        )
        for (updater in providers) {
            applyProviderConsent(updater, activity, personalManager)
        }
        // Moloco receives only the combined update, never the separate GDPR and CCPA calls.
        invokeProviderUpdate(MolocoConsentUpdater, activity, personalManager)
    }

    fun applyProviderConsent(
        updater: ConsentUpdater,
        activity: Activity,
        personalManager: FAdsPersonalManager
    ) {
        // GDPR runs before CCPA, so a network that stores both in one setting keeps the CCPA
        // value; PangleConsentUpdater works this way.
        updater.updateGdpr(activity, personalManager)
        updater.updateCcpa(activity, personalManager)
    }

    fun invokeProviderUpdate(
        updater: ConsentUpdater,
        activity: Activity,
        info: FAdsPersonalManager
    ) {
        updater.updateCombined(activity, info)
    }
}
