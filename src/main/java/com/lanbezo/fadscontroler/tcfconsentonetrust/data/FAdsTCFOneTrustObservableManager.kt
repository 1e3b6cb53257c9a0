/*
 * Fans OneTrust click states out to registered listeners: assigning publishEvent calls onEvent on
 * each subscribed delegate in registration order. Listeners are stored once each in a
 * copy-on-write list, and clear drops them all.
 */
package com.lanbezo.fadscontroler.tcfconsentonetrust.data

import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustClickedStates
import com.almedex.fadscontroler.tcfconsentonetrust.data.FAdsTCFOneTrustDelegate
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.Delegates

/**
 * OneTrust observables using delegates.
 */
object FAdsTCFOneTrustObservableManager {
    
    /**
     * Copy-on-write means the publish loop iterates a snapshot, so a listener that subscribes
     * during a publish cannot break the loop.
     */
    private val fAdsTCFActivityDelegate = CopyOnWriteArrayList<FAdsTCFOneTrustDelegate>()
    
    /*
    * Publish event by using delegate.
    */
    var publishEvent: FAdsTCFOneTrustClickedStates by Delegates.observable(FAdsTCFOneTrustClickedStates.NONE) { _, _, new ->
        synchronized(fAdsTCFActivityDelegate) {
            // Delegates.observable runs on every assignment, even when the new state equals the
            // old one, so listeners can receive the same state twice in a row.
            for (i in fAdsTCFActivityDelegate) {
                i.onEvent(new)
            }
        }
    }
    
    /*
     * Subscribe to OneTrust event from anywhere
     */
    @Synchronized
    fun subscribeOn(listener: FAdsTCFOneTrustDelegate) {
        // The contains-then-add pair runs under the object's lock, so two threads subscribing the
        // same listener still store it only once.
        if (!fAdsTCFActivityDelegate.contains(listener)) fAdsTCFActivityDelegate.add(listener)
    }
    
    /*
     * Clear all listener information
     */
    fun clear() {
        // Subscribers removed here stop receiving events from the next publish; a loop already
        // running keeps its snapshot.
        fAdsTCFActivityDelegate.clear()
    }
}
