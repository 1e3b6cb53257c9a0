/*
 * Sends an "ad_impression" event with platform, unit, format, source, value and a fixed USD
 * currency. It is sent only while the days since install, from FAdsCountDaysFromInstallUseCase,
 * are below the adImpressionDays limit in FAdsParams. Outside the limit the when block yields
 * null, so the ?.also sends nothing.
 */
package usecase

import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsEventPriority
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.trySafety

internal class FAdsImpressionUseCaseImpl(
    private val fAdsCountDaysFromInstallUseCase: FAdsCountDaysFromInstallUseCase,
    private val fAdsParams: FAdsParams
) : FAdsImpressionUseCase {

    /**
     * Sends the ad_impression event while the days since install are below the configured day limit
     */
    override fun loadAd(adSource: String?, adUnitName: String?, adFormat: String?, adValue: Double?, listener: FAdsApplovinMaxListener?) {
        trySafety {
            when {
                // Example with a limit of 5: day 4 sends the event and day 5 does not. A null
                // adValue is sent as the text "null".
                isWithinDayLimit(fAdsCountDaysFromInstallUseCase.count) -> {
                    hashMapOf(
                        "ad_platform" to "appLovin",
                        "ad_unit_name" to adUnitName.orEmpty(),
                        "ad_format" to adFormat.orEmpty(),
                        "ad_source" to adSource.orEmpty(),
                        "value" to adValue.toString(),
                        "currency" to "USD"
                    )
                }
                else -> null
            }?.also { params ->
                listener?.FAdsEventImmediately("ad_impression", params, FAdsEventPriority.DEFAULT.value)
            }
        }
    }

    // a negative limit falls back to 8 days
    private fun isWithinDayLimit(days: Int): Boolean =
        fAdsParams.adImpressionDays
            .takeIf { it >= 0 }
            .let { days.isBelow(it ?: 8) }

    private fun Int.isBelow(another: Int): Boolean = this < another
}
