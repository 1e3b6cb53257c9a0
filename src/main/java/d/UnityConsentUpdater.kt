/*
 * Writes privacy flags into Unity Ads MetaData and toggles the SDK's debug mode. Each update
 * builds a MetaData for the Activity, sets one key and commits it. Errors go to logIfDebug instead
 * of the caller.
 */
package d

import android.app.Activity
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.logIfDebug
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MetaData

object UnityConsentUpdater : ConsentUpdater {

    fun setDebugMode(enable: Boolean) {
        try {
            // Unlike the update methods, this has a single catch for every Throwable, with no
            // separate missing-class branch.
            UnityAds.setDebugMode(enable)
        } catch (e: Throwable) {
            logIfDebug("Unity logEnable error: ${e.localizedMessage}")
        }
    }

    override fun updateCcpa(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // privacy.consent is the inverse of isSuppressed; for example, an opted-out user
            // (true) is written as consent false.
            MetaData(activity).apply {
                set("privacy.consent", !personalManager.isSuppressed)
                commit()
            }
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Unity updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) { // Ловим все остальные
            logIfDebug("Unity updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateGdpr(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // A null last result writes no gdpr.consent key; otherwise the Boolean is stored
            // unchanged.
            personalManager.getLastResult()?.let { isOutside ->
                MetaData(activity).apply {
                    set("gdpr.consent", isOutside)
                    commit()
                }
            }
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Unity updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) { // Ловим все остальные
            logIfDebug("Unity updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }
}
