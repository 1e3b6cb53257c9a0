/*
 * Collects interstitial and rewarded ad unit ids chosen by feature flags. It joins them into one
 * comma-separated string and hands that string to FadsApplovinNetwork.setUpSequentialCaching under
 * the key "disable_b2b_ad_unit_ids". The order of ids follows the order of the checks:
 * interstitial, interstitial extra, fast waterfall, rewarded, rewarded extra, then the floor
 * optimization high, medium and main units. When every flag is off or every id fails the check, an
 * empty string is still passed on.
 */
package com.almedex.applovinmax.usecases

import android.app.Activity
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FadsApplovinNetwork
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.isNotBlankOrNotEmpty

class FAdsSequentialCachingUseCase private constructor() {

    companion object {
        /**
         * Appends to the list it is given rather than building a map. Each ad unit is added only
         * when its flag is enabled and its id passes isNotBlankOrNotEmpty. A null id becomes ""
         * and is skipped.
         */
        private fun setUpAdUnitsIntoMap(
            featureFlagProvider: FeatureFlagProvider,
            fAdsParams: FAdsParams,
            list: ArrayList<String>
        ) {
            // A disabled flag yields "", which the check below rejects, so the unit is left out.
            val interstitialAdUnit =
                if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL))
                    fAdsParams.adUnitInterstitial ?: "" else ""
            if (interstitialAdUnit.isNotBlankOrNotEmpty()) {
                list.add(interstitialAdUnit)
            }
            val interstitialExtraAdUnit =
                if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_EXTRA))
                    fAdsParams.adUnitInterstitialExtra ?: "" else ""
            if (interstitialExtraAdUnit.isNotBlankOrNotEmpty()) {
                list.add(interstitialExtraAdUnit)
            }
            val interstitialFastAdUnit =
                if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_FAST))
                    fAdsParams.adUnitInterstitialFastWF ?: "" else ""
            if (interstitialFastAdUnit.isNotBlankOrNotEmpty()) {
                list.add(interstitialFastAdUnit)
            }
            val rewardededAdUnit =
                if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_REWARDED))
                    fAdsParams.adUnitRewarded ?: "" else ""
            if (rewardededAdUnit.isNotBlankOrNotEmpty()) {
                list.add(rewardededAdUnit)
            }
            val rewardedExtra =
                if (featureFlagProvider.isFeatureEnabled(FeatureFlags.MEDIATION_SEQUENTIAL_CACHING_REWARDED_EXTRA))
                    fAdsParams.adUnitRewardedExtra ?: "" else ""
            if (rewardedExtra.isNotBlankOrNotEmpty()) {
                list.add(rewardedExtra)
            }
            // The three floor optimization units are all controlled by one flag. Each is added
            // separately, depending on its own check.
            if (featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)) {
                val adUnitHigh: String =
                    fAdsParams.getfAdsInterstitialFloorOptimizationModel().adUnitHigh
                val adUnitMedium: String =
                    fAdsParams.getfAdsInterstitialFloorOptimizationModel().adUnitMedium
                val adUnitMain: String =
                    fAdsParams.getfAdsInterstitialFloorOptimizationModel().adUnitMain
                if (adUnitHigh.isNotBlankOrNotEmpty()) {
                    list.add(adUnitHigh)
                }
                if (adUnitMedium.isNotBlankOrNotEmpty()) {
                    list.add(adUnitMedium)
                }
                if (adUnitMain.isNotBlankOrNotEmpty()) {
                    list.add(adUnitMain)
                }
            }
        }


        /**
         * Builds the id list fresh on every call, so repeated calls pass the current flags and
         * params rather than adding to an earlier result.
         */
        fun setUpSequentialCachingAdUnits(
            activity: Activity?,
            fAdsParams: FAdsParams,
            featureFlagProvider: FeatureFlagProvider
        ) {
            val list = arrayListOf<String>()

            setUpAdUnitsIntoMap(featureFlagProvider, fAdsParams, list)

            // The entry in the last position gets no ", " suffix. Example: ["a",
            // "b", "c"] gives "a, b, c".
            var adUnitIds = ""
            list.forEachIndexed { index, adUnitId ->
                if (adUnitId.isNotBlankOrNotEmpty()) {
                    if (index == list.lastIndex) {
                        adUnitIds += adUnitId
                    } else {
                        adUnitIds += "$adUnitId, "
                    }
                }
            }

            // The activity may be null and is passed through unchanged.
            FadsApplovinNetwork.setUpSequentialCaching(
                activity,
                "disable_b2b_ad_unit_ids",
                adUnitIds
            )
        }
    }
}
