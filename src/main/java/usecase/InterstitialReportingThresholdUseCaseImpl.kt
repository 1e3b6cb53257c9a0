/*
 * Notifies the listener when the first interstitial revenue, counted in a stored show counter,
 * meets the configured threshold. onRevenue bumps the counter on every call before it checks the
 * feature flag. So later revenues, or one arriving while the flag is off, never trigger the notice
 * for that counter.
 */
package usecase

import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.KeyValueStore
import features.Feature
import features.FeatureChecker
import logging.Logger

internal class InterstitialReportingThresholdUseCaseImpl(
    private val featureFlags: FeatureChecker,
    private val params: FAdsParams,
    private val systemStorage: KeyValueStore,
    private val listener: FAdsApplovinMaxListener?,
) : FAdsRevenueProcessor {

    override fun onRevenue(revenue: String?) {
        if (isFirstShow().not()) return
        if (featureFlags.isEnabled(Feature.IS_INTERSTITIAL_REPORTING_THRESHOLD).not()) return
        val adRevenue = revenue?.toDouble() ?: 0.0
        val threshold = params.interstitialReportingThreshold
        Logger.printLog("[InterstitialReportingThreshold] %s", "interstitial revenue: $adRevenue, threshold: $threshold")
        if (adRevenue >= threshold) {
            listener?.FAdsInterstitialReportingOverThreshold()
                ?: Logger.printLog("[InterstitialReportingThreshold] %s", "listener == null")
        }
    }

    private fun isFirstShow(): Boolean {
        val count = incrementShowCounter()
        return count == 1L
    }

    private fun incrementShowCounter(): Long {
        val currentCount = systemStorage.getLong("fAds_interstitial_show_counter")
        // A negative stored value is treated as 0, so the next count is 1.
        val updatedCount = currentCount.coerceAtLeast(0L) + 1L
        systemStorage.setLong("fAds_interstitial_show_counter", updatedCount)
        Logger.printLog("[InterstitialReportingThreshold] %s", "count of interstitial shows: $updatedCount")
        return updatedCount
    }
}
