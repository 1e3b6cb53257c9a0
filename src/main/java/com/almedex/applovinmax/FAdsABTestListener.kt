/*
 * Callbacks that report an A/B test state when it is received or changed, and whether a named
 * feature was engaged.
 */
package com.almedex.applovinmax

public interface FAdsABTestListener{
    fun FAdsABTestStateReceived(state: String)
    fun FAdsABTestStateChanged(state: String)
    fun FAdsABTestFeatureEngaged(featureName: String, engaged: Boolean)
}
