/*
 * Counts interstitial shows in persistent storage. On the first counted show only, it compares the
 * reported revenue with a configured threshold and notifies the listener when the revenue reaches
 * it.
 */
package com.almedex.applovinmax.usecases

import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FadsSystemStorage
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import kotlin.math.max

class FAdsInterstitialReportingThresholdUseCaseImpl(
    private val featureFlagProvider: FeatureFlagProvider,
    private val fAdsParams: FAdsParams,
    private val systemStorage: FadsSystemStorage,
    private val listener: FAdsApplovinMaxListener?
):FAdsInterstitialReportingThresholdUseCase {
    /**
     * True only when the counter has just reached 1, meaning no earlier show was stored.
     */
    private fun checkIsItFirstShow(): Boolean =
        increaseInterstitialShowCounter() == INTERSTITIAL_INCREASE_COUNTER_VALUE

    private fun increaseInterstitialShowCounter(): Long {
        // A negative stored value is treated as 0 before adding 1. Example: stored 3 becomes 4,
        // stored -5 becomes 1.
        val newCounterValue =
            (max(systemStorage.getLong(KEY_INTERSTITIAL_SHOW_COUNTER), 0L) + INTERSTITIAL_INCREASE_COUNTER_VALUE)
        systemStorage.saveLong(KEY_INTERSTITIAL_SHOW_COUNTER, newCounterValue)
        LogManager.writeLogs("$KEY_TAG %s", "count of interstitial shows: $newCounterValue")
        return newCounterValue
    }

    override operator fun invoke(revenueFloat: String?) {
        // The counter is checked first, so it is incremented on every call, even when the feature
        // flag is off.
        if (checkIsItFirstShow() && featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_INTERSTITIAL_REPORTING_THRESHOLD)) {
            val revenue = revenueFloat?.toDouble() ?: 0.0
            val threshold = fAdsParams.interstitialReportingThreshold
            LogManager.writeLogs("$KEY_TAG %s", "interstitial revenue: $revenue, threshold: $threshold")
            // Revenue equal to the threshold also triggers the callback. A null listener is only
            // logged.
            if (revenue >= threshold) {
                listener?.FAdsInterstitialReportingOverThreshold()
                    ?: LogManager.writeLogs("$KEY_TAG %s", "listener == null")
            }
        }
    }
}
