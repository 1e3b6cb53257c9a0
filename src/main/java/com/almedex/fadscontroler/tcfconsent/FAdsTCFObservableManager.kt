/*
 * Keeps a registry of delegates and clears each one's consent-screen data whenever
 * fAdsCloseTCFConsentDialog is assigned, so a delegate must subscribe before that assignment to be
 * cleared.
 */
package com.almedex.fadscontroler.tcfconsent

import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFObjectActivity
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.Delegates

object FAdsTCFObservableManager {
     /*
     * collect delegates to clear data on close
     * */
    private val fAdsTCFActivityDelegate = CopyOnWriteArrayList<FAdsTCFActivityDelegate>()

    fun clear() = fAdsTCFActivityDelegate.clear()

    @Synchronized
    fun subscribeOnFAdsTCFActivityDelegate(listener: FAdsTCFActivityDelegate) {
        // Duplicate subscriptions are ignored, and @Synchronized keeps the check and add together
        // across subscribe calls.
        if (!fAdsTCFActivityDelegate.contains(listener)) {
            fAdsTCFActivityDelegate.add(listener)
        }
    }

    /**
     * Make sure all variables are cleared on close
     */
    var fAdsCloseTCFConsentDialog: FAdsTCFObjectActivity by Delegates.observable(FAdsTCFObjectActivity(null)) { _, _, _ ->
        synchronized(fAdsTCFActivityDelegate) {
            // This runs on every assignment, even when the new value equals the old one.
            fAdsTCFActivityDelegate.forEach { it.clearTCFConsentScreenData() }
        }
    }
}
