/*
 * Declares three ad lifecycle flags (ready, creative visible, show clicked), each with a setter, a
 * getter and a reset. It also declares an overloaded getter and setter pair for the ready time.
 */
package com.almedex.fadskit.sdk.waterflows

interface IWaterFlowManagerState {
    fun onAdReadyTime(): Long
    fun onAdReadyTime(time: Long)

    fun isOnAdReady(): Boolean
    fun isOnAdCreativeVisible(): Boolean
    fun isOnAdCreativeShowClicked(): Boolean

    fun onAdReady()
    fun onAdCreativeVisible()
    fun onAdCreativeShowClicked()

    fun resetOnAdReady()
    fun resetStateOnAdCreativeVisible()
    fun resetStateOnAdCreativeShowClicked()

}
