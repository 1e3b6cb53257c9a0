package com.almedex.admobmediation.usecases

import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsSystemStorage
import com.almedex.admobmediation.featureprovider.AdsFeatureFlag
import com.almedex.admobmediation.featureprovider.FeatureProvider
import com.almedex.admobmediation.logDebug
import kotlin.math.max

private const val LOG_TAG = "[InterstitialReportingThreshold]"

/**
 * Show count at which the interstitial revenue is checked against the threshold
 */
private const val THRESHOLD_SHOW_COUNT = 1L
private const val SHOW_COUNTER_KEY = "fAds_interstitial_show_counter"

/**
 * Use-case for interstitial reporting.
 *
 *  Counts interstitial shows and notifies the listener when the revenue of the first show
 *  is equal or more than the threshold.
 */
internal class InterstitialReportingUseCase(
    private val featureFlagProvider: FeatureProvider,
    private val fAdsParams: FAdsParams,
    private val systemStorage: FAdsSystemStorage,
    private val listener: FAdsAdmobMediationListener?
) : EventHandler {

    /**
     * Only the first interstitial show is checked against the threshold
     */
    private fun shouldReport() : Boolean {
        // The stored counter goes from 0 to 1 on the first call only. Every later call returns 2
        // or more, so at most one report is made while the counter stays stored.
        return incrementShowCounter() == THRESHOLD_SHOW_COUNT
    }

    private fun incrementShowCounter() : Long {
        // A missing or negative stored value is treated as 0. For example, a stored -5 gives a
        // count of 1.
        val count = max(systemStorage.getLong(SHOW_COUNTER_KEY), 0L) + 1
        systemStorage.putLong(SHOW_COUNTER_KEY, count)
        logDebug("$LOG_TAG count of interstitial shows: $count")
        return count
    }

    override fun onEvent(value: String?) {
        // shouldReport is evaluated first, so the counter advances on every event even when the
        // flag is off. Swapping the operands would stop counting while the flag is disabled.
        if (shouldReport() && featureFlagProvider.isEnabled(
                AdsFeatureFlag.IS_INTERSTITIAL_REPORTING_THRESHOLD
            )) {
            val interstitialRevenue = value?.toDouble() ?: 0.0
            val threshold = fAdsParams.interstitialReportingThreshold
            logDebug("$LOG_TAG interstitial revenue: $interstitialRevenue, threshold: $threshold")
            // Inclusive comparison: revenue 0.5 against a threshold of 0.5 reports.
            if (interstitialRevenue >= threshold) {
                listener?.FAdsInterstitialReportingOverThreshold()
                if (listener == null) {
                    logDebug("$LOG_TAG listener == null")
                }
            }
        }
    }
}
