/*
 * Declares the contract for one ad unit: it is bound to an activity and given a listener, callback
 * and event handlers, then loaded, shown, hidden, reset and destroyed, while it reports loaded,
 * ready, showing and expiry state.
 */
package com.almedex.applovinmax

import android.app.Activity

interface FAdsAdUnit {
    fun destroy()

    var activity: Activity?

    fun setListener(listener: FAdsApplovinMaxListener?)
    fun setCallback(callback: FAdsAdCallback)
    fun setAdEvent(eventName: String?, eventValue: String?)

    fun setAdEventHandler(eventName: String?, callback: Callback2)

    fun setEnabled(enabled: Boolean)

    fun setVisible(visible: Boolean)

    val isLoaded: Boolean

    fun load()

    val isReady: Boolean

    fun show()

    fun hide()

    val isShowing: Boolean

    fun reset()

    val timestamp: Long

    val isExpired: Boolean

}
