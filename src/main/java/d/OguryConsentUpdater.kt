/*
 * Ogury gets no consent data: both consent methods are empty, so applyConsentToAll calls them with
 * no effect. Only the log level can be switched, between DEBUG and NONE, and errors are logged
 * instead of thrown.
 */
package d

import android.app.Activity
import com.lanbezo.admobmediation.FAdsPersonalManager
import com.lanbezo.admobmediation.FAdsUtils
import com.ogury.core.OguryLog

object OguryConsentUpdater : ConsentUpdater {
    override fun updateGdpr(activity: Activity, personalManager: FAdsPersonalManager) {}
    override fun updateCcpa(activity: Activity, personalManager: FAdsPersonalManager) {}

    fun setLogEnabled(isEnabled: Boolean) {
        try {
            OguryLog.enable(if (isEnabled) OguryLog.Level.DEBUG else OguryLog.Level.NONE)
        } catch (th: Throwable) {
            FAdsUtils.logIfDebug("Ogury logEnable error: ${th.localizedMessage}")
        }
    }
}
