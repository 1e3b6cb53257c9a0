/*
 * Turns FAdsPersonalManager's privacy state into calls on the SDK object from MBridgeSDKFactory,
 * passing the Activity to each call. Every error, NoClassDefFoundError included, is caught and
 * sent to logIfDebug rather than thrown.
 */
package d

import android.app.Activity
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.logIfDebug
import com.mbridge.msdk.out.MBridgeSDKFactory

object MintegralConsentUpdater : ConsentUpdater {

    override fun updateCcpa(activity: Activity, personalManager: FAdsPersonalManager) {
        // When isSuppressed is false no call is made, so setDoNotTrackStatus is only ever given
        // true here.
        try {
            // Если isSuppressed = true (CCPA opt-out), то трекинг запрещен (doNotTrack = true)
            if (personalManager.isSuppressed) {
                MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(activity, true)
            }
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Mintegral updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) { // Ловим все остальные
            logIfDebug("Mintegral updateCCPA [Throwable] error: ${e.localizedMessage}")
        }
    }

    override fun updateGdpr(activity: Activity, personalManager: FAdsPersonalManager) {
        try {
            // The Boolean becomes an integer status, true to 1 and false to 0; a null last result
            // makes no call at all.
            personalManager.getLastResult()?.let { isOutside ->
                if (isOutside) {
                    // Согласие получено
                    MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(activity, 1)
                } else {
                    // Согласие не получено
                    MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(activity, 0)
                }
            }
        } catch (e: NoClassDefFoundError) {
            logIfDebug("Mintegral updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (e: Throwable) { // Ловим все остальные
            logIfDebug("Mintegral updateGDPR [Throwable] error: ${e.localizedMessage}")
        }
    }
}
