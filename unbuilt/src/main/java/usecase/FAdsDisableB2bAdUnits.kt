/*
 * Collects the interstitial and rewarded ad unit ids whose sequential-caching flags are on, joins
 * them into one string and stores it under disable_b2b_ad_unit_ids. collectCachingAdUnits fills
 * the list in a fixed order: interstitial, interstitial extra, interstitial fast, rewarded,
 * rewarded extra. disableB2BAdUnits then joins and stores the result. When no flag is on, or every
 * matching id is blank, the stored value is an empty string.
 */
package usecase

import android.app.Activity
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsStorageHelper
import com.almedex.applovinmax.isNonBlankString
import featureflag.FAdsFeatureFlag
import featureflag.FAdsFeatureFlagProvider

internal class FAdsDisableB2bAdUnits {

    companion object {
        fun disableB2BAdUnits(context: Activity?, fAdsParams: FAdsParams, featureFlagProvider: FAdsFeatureFlagProvider) {
            val adUnits = ArrayList<String>().apply {
                collectCachingAdUnits(featureFlagProvider, fAdsParams, this)
            }
            // Every id except the last one in the list gets a ", " suffix, so [a, b]
            // becomes "a, b".
            val rawData = adUnits.foldIndexed("") { index, collected, current ->
                when {
                    current.isNonBlankString() -> when {
                        index == adUnits.lastIndex -> collected + current
                        else -> "$collected$current, "
                    }

                    else -> collected
                }
            }
            FAdsStorageHelper.storeString(context, "disable_b2b_ad_unit_ids", rawData)
        }

        /**
         * Appends to the caller's list. An id is added only when its flag is on and the id is
         * non-blank. Duplicate ids are not removed, so one id used under two enabled flags appears
         * twice.
         */
        private fun collectCachingAdUnits(featureFlagProvider: FAdsFeatureFlagProvider, fAdsParams: FAdsParams, list: ArrayList<String>) {
            val interstitialFlag = featureFlagProvider.isEnabled(FAdsFeatureFlag.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL)
            // takeIf gives null when the flag is off, so the elvis falls back to "" and the blank
            // check drops it. The four blocks below work the same way.
            val interstitial = interstitialFlag.takeIf { it }?.let { fAdsParams.adUnitInterstitial } ?: ""
            if (interstitial.isNonBlankString()) list.add(interstitial)
            val interstitialExtraFlag = featureFlagProvider.isEnabled(FAdsFeatureFlag.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_EXTRA)
            val interstitialExtra = interstitialExtraFlag.takeIf { it }?.let { fAdsParams.adUnitInterstitialExtra } ?: ""
            if (interstitialExtra.isNonBlankString()) list.add(interstitialExtra)
            val interstitialFastFlag = featureFlagProvider.isEnabled(FAdsFeatureFlag.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_FAST)
            val interstitialFast = interstitialFastFlag.takeIf { it }?.let { fAdsParams.adUnitInterstitialFast } ?: ""
            if (interstitialFast.isNonBlankString()) list.add(interstitialFast)
            val rewardedFlag = featureFlagProvider.isEnabled(FAdsFeatureFlag.MEDIATION_SEQUENTIAL_CACHING_REWARDED)
            val rewarded = rewardedFlag.takeIf { it }?.let { fAdsParams.adUnitRewarded } ?: ""
            if (rewarded.isNonBlankString()) list.add(rewarded)
            val rewardedExtraFlag = featureFlagProvider.isEnabled(FAdsFeatureFlag.MEDIATION_SEQUENTIAL_CACHING_REWARDED_EXTRA)
            val rewardedExtra = rewardedExtraFlag.takeIf { it }?.let { fAdsParams.adUnitRewardedExtra } ?: ""
            if (rewardedExtra.isNonBlankString()) list.add(rewardedExtra)
        }
    }
}
