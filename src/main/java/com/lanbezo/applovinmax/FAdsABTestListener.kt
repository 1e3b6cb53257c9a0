/*
 * Callbacks reporting A/B test state, state changes and per-key feature engagement.
 */
package com.lanbezo.applovinmax

interface FAdsABTestListener {
    fun FAdsABTestStateReceived(abTestState: String)
    fun FAdsABTestStateChanged(abTestState: String)
    fun FAdsABTestFeatureEngaged(key: String, engaged: Boolean)
}
