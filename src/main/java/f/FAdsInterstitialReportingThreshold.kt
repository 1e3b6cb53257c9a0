/*
 * Tells the listener when the revenue of the first interstitial shown reaches a configured
 * threshold, keeping a persistent show counter in storage to find that first show.
 */
package f

import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsSystemStorage
import com.lanbezo.admobmediation.FAdsUtils.logIfDebug
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker

class FAdsInterstitialReportingThreshold(
    private val featureFlagProvider: FeatureChecker,
    private val params: FAdsParams,
    private val storage: FAdsSystemStorage,
    private val listener: FAdsAdmobMediationListener?,
) : InterstitialReportingThreshold {
    override fun onInterstitialRevenue(revenue: String?) {
        // isFirstShow runs first and increments the stored counter on every call, even when the
        // feature check then fails.
        if (isFirstShow() && featureFlagProvider.isBlocked(AdsFeature.IS_INTERSTITIAL_REPORTING_THRESHOLD)) {
            val revenueValue = revenue?.toDouble() ?: 0.0
            val threshold = params.interstitialReportingThreshold
            logIfDebug("[InterstitialReportingThreshold] interstitial revenue: $revenueValue, threshold: $threshold")
            if (revenueValue >= threshold) {
                listener?.FAdsInterstitialReportingOverThreshold()
                    ?: logIfDebug("[InterstitialReportingThreshold] listener == null")
            }
        }
    }

    fun isFirstShow(): Boolean = incrementShowCount() == 1L

    /**
     * Increments the cumulative shows count saved in the storage
     * @return number of shows
     */
    fun incrementShowCount(): Long {
        val textKey = "fAds_interstitial_show_counter"
        // A negative stored value is raised to 0 before adding one, so the result is at least 1.
        val cumulativeShows = storage.getLong(textKey).coerceAtLeast(0L) + 1L
        storage.putLong(textKey, cumulativeShows)

        logIfDebug("[InterstitialReportingThreshold] count of interstitial shows: $cumulativeShows")

        return cumulativeShows
    }
}
