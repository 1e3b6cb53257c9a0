/*
 * Assigning publishEvent sends the new value to every subscribed delegate, in subscription order;
 * the callback runs on every assignment, even when the value is unchanged. subscribeOn ignores a
 * listener already in the list, and clear removes all listeners.
 */
package com.almedex.fadscontroler.tcfconsentonetrust.data

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.Delegates

object FAdsTCFOneTrustObservableManager {

    private val fAdsTCFActivityDelegate = CopyOnWriteArrayList<FAdsTCFOneTrustDelegate>()

    var publishEvent: FAdsTCFOneTrustClickedStates by Delegates.observable(
        FAdsTCFOneTrustClickedStates.NONE
    ) { _, _, newValue ->
        synchronized(fAdsTCFActivityDelegate) {
            fAdsTCFActivityDelegate.forEach {
                it.onEvent(newValue)
            }
        }
    }

    @Synchronized
    fun subscribeOn(listener: FAdsTCFOneTrustDelegate) {
        if (!fAdsTCFActivityDelegate.contains(listener)) {
            fAdsTCFActivityDelegate.add(listener)
        }
    }

    fun clear() {
        fAdsTCFActivityDelegate.clear()
    }
}
