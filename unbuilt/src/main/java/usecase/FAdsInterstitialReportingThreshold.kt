/*
 * On each revenue callback, increments a stored show counter. Only on the first counted show, and
 * with the IS_INTERSTITIAL_REPORTING_THRESHOLD flag on, it compares the revenue with ecpmFloor. It
 * notifies the listener when the revenue is at or above that floor.
 */
package usecase

import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsSystemStorage
import featureflag.FAdsFeatureFlag
import featureflag.FAdsFeatureFlagProvider
import logger.FAdsLogger
import kotlin.math.max

internal class FAdsInterstitialReportingThreshold(private val featureFlagProvider: FAdsFeatureFlagProvider, private val fAdsParams: FAdsParams, private val systemStorage: FAdsSystemStorage, private val listener: FAdsApplovinMaxListener?) : FAdsRevenueProcessor {

    override fun onRevenue(revenue: String?) {
        // The counter check runs first, so every call increments the counter even while the flag
        // is off.
        if (isFirstInterstitialShow() && featureFlagProvider.isEnabled(FAdsFeatureFlag.IS_INTERSTITIAL_REPORTING_THRESHOLD)) {
            val revenueValue = revenue?.toDouble() ?: 0.0
            val threshold = fAdsParams.ecpmFloor
            FAdsLogger.writeLog("[InterstitialReportingThreshold] %s", "interstitial revenue: $revenueValue, threshold: $threshold")
            if (revenueValue >= threshold) {
                when {
                    listener != null -> {
                        listener.FAdsInterstitialReportingOverThreshold()
                    }

                    else -> FAdsLogger.writeLog("[InterstitialReportingThreshold] %s", "listener == null")
                }
            }
        }
    }

    private fun isFirstInterstitialShow(): Boolean = (incrementShowCount() == 1L)

    private fun incrementShowCount(): Long {
        // max turns a negative stored value into 0, so the first call stores 1 and reports it as
        // the first show.
        var count = max(systemStorage.getLong("fAds_interstitial_show_counter"), 0L)
        count += 1L
        systemStorage.putLong("fAds_interstitial_show_counter", count)
        FAdsLogger.writeLog("[InterstitialReportingThreshold] %s", "count of interstitial shows: $count")
        return count
    }
}
