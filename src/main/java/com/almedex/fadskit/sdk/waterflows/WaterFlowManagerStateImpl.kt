/*
 * Holds the ad lifecycle flags for ready, creative visible and show clicked, plus the time the ad
 * became ready. Each value sits in an atomic, so readers on any thread see the latest write. Every
 * flag starts false and changes only through its own set and reset methods. Nothing here links one
 * flag to another.
 */
package com.almedex.fadskit.sdk.waterflows

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class WaterFlowManagerStateImpl : IWaterFlowManagerState {

    private val isAdCreativeVisible = AtomicBoolean(false)

    private val isAdShowClicked = AtomicBoolean(false)

    private val isAdReady = AtomicBoolean(false)

    /**
     * Holds 0 until onAdReadyTime(time) is called. resetOnAdReady does not clear it, so it keeps
     * the last stored time.
     */
    private val timeStampAdReady = AtomicLong()

    override fun isOnAdCreativeShowClicked(): Boolean = isAdShowClicked.get()

    override fun isOnAdCreativeVisible(): Boolean = isAdCreativeVisible.get()

    override fun isOnAdReady(): Boolean = isAdReady.get()

    override fun onAdCreativeShowClicked() {
        isAdShowClicked.set(true)
    }

    override fun onAdCreativeVisible() {
        isAdCreativeVisible.set(true)
    }

    override fun onAdReady() {
        isAdReady.set(true)
    }

    override fun onAdReadyTime(time: Long) {
        timeStampAdReady.set(time)
    }

    override fun resetOnAdReady() {
        isAdReady.set(false)
    }

    override fun resetStateOnAdCreativeShowClicked() {
        isAdShowClicked.set(false)
    }

    override fun resetStateOnAdCreativeVisible() {
        isAdCreativeVisible.set(false)
    }

    override fun onAdReadyTime(): Long = timeStampAdReady.get()
}
