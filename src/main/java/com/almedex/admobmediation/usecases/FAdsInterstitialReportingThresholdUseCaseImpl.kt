/*
 * Calls the listener once, on the first interstitial show, if that show's revenue reaches the
 * configured threshold. Each invoke first bumps a counter kept in system storage, before the
 * feature flag is checked. As a result, shows are counted even while the flag is off. Revenue is
 * compared only when the counter becomes exactly one.
 */
package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.FadsSystemStorage
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider
import com.almedex.admobmediation.featureprovider.FeatureFlags
import kotlin.math.max

class FAdsInterstitialReportingThresholdUseCaseImpl(
    private val featureFlagProvider: FeatureFlagProvider,
    private val fAdsParams: FAdsParams,
    private val systemStorage: FadsSystemStorage,
    private val listener: FAdsAdmobMediationListener?
) : FAdsInterstitialReportingThresholdUseCase {

    override operator fun invoke(revenue: String?) {
        if (isItFirstShow()) {
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_INTERSTITIAL_REPORTING_THRESHOLD)) {
                val actualRevenue = revenue?.toDouble() ?: 0.0
                val threshold = fAdsParams.interstitialReportingThreshold
                FAdsUtils.writeLogs("$THRESHOLD_KEY_TAG interstitial revenue: $actualRevenue, threshold: $threshold")
                if (actualRevenue >= threshold) {
                    // The log runs only when the listener is null.
                    listener?.FAdsInterstitialReportingOverThreshold() ?: FAdsUtils.writeLogs("$THRESHOLD_KEY_TAG listener == null")
                }
            }
        }
    }

    // The counter is increased on every call; the first show is when it reaches one
    private fun isItFirstShow(): Boolean {
        return increaseInterstitialShowCounter() == INTERSTITIAL_INCREASE_COUNTER_VALUE
    }

    private fun increaseInterstitialShowCounter(): Long {
        // Negative stored values are clamped to zero before adding one: stored 0 saves 1 (the
        // first show), and stored 1 saves 2.
        val counterValue = max(systemStorage.getLong(KEY_INTERSTITIAL_SHOW_COUNTER), 0L) + INTERSTITIAL_INCREASE_COUNTER_VALUE
        systemStorage.saveLong(KEY_INTERSTITIAL_SHOW_COUNTER, counterValue)
        FAdsUtils.writeLogs("$THRESHOLD_KEY_TAG count of interstitial shows: $counterValue")
        return counterValue
    }

}
