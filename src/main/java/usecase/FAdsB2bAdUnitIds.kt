package usecase

import android.app.Activity
import com.lanbezo.applovinmax.AppLovinSdkWrapper
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.isNonBlank
import features.Feature
import features.FeatureChecker

internal abstract class FAdsB2bAdUnitIds {
    companion object {
        /**
         * Passes the unit ids of the enabled features as one comma-separated string. When nothing
         * qualifies, an empty string is passed, which sets nothing.
         */
        fun sendB2bUnitIds(activity: Activity?, fAdsParams: FAdsParams, featureFlagProvider: FeatureChecker) {
            val list = arrayListOf<String?>()
            collectUnitIds(featureFlagProvider, fAdsParams, list)
            // Blank entries add nothing, and every id except the last one is followed by ", ". For
            // example, ["a", "b"] gives "a, b".
            val disabledUnitIdsString = list.foldIndexed("") { index, acc, unitId ->
                when {
                    !unitId.isNonBlank() -> {
                        acc
                    }
                    index == list.lastIndex -> {
                        "$acc$unitId"
                    }
                    else -> {
                        "$acc$unitId, "
                    }
                }
            }

            AppLovinSdkWrapper.setExtraParameter(activity, "disable_b2b_ad_unit_ids", disabledUnitIdsString)
        }

        /**
         * The order of the additions fixes the order of the passed string: the interstitial,
         * extra, fast, rewarded and rewarded extra ids, then the floor optimization's high, medium
         * and main ids, then the interstitial cascade and finally the rewarded cascade.
         */
        private fun collectUnitIds(featureFlags: FeatureChecker, adsParams: FAdsParams, list: ArrayList<String?>) {
            (if (featureFlags.isEnabled(Feature.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL)) {
                adsParams.adUnitInterstitial.orEmpty()
            } else {
                ""
            }).also { force ->
                if (force.isNonBlank()) {
                    list.add(force)
                }
            }

            (if (featureFlags.isEnabled(Feature.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_EXTRA)) {
                adsParams.adUnitInterstitialExtra.orEmpty()
            } else {
                ""
            }).also { force ->
                if (force.isNonBlank()) {
                    list.add(force)
                }
            }

            (if (featureFlags.isEnabled(Feature.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_FAST)) {
                adsParams.adUnitInterstitialFastWF.orEmpty()
            } else {
                ""
            }).also { force ->
                if (force.isNonBlank()) {
                    list.add(force)
                }
            }

            (if (featureFlags.isEnabled(Feature.MEDIATION_SEQUENTIAL_CACHING_REWARDED)) {
                adsParams.adUnitRewarded.orEmpty()
            } else {
                ""
            }).also { force ->
                if (force.isNonBlank()) {
                    list.add(force)
                }
            }

            (if (featureFlags.isEnabled(Feature.MEDIATION_SEQUENTIAL_CACHING_REWARDED_EXTRA)) {
                adsParams.adUnitRewardedExtra.orEmpty()
            } else {
                ""
            }).also { force ->
                if (force.isNonBlank()) {
                    list.add(force)
                }
            }

            // The floor optimization's ids, in its high, medium and main order.
            if (featureFlags.isEnabled(Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)) {
                val aDefaultFloor = adsParams.getfAdsInterstitialFloorOptimizationModel().adUnitHigh
                val cDefaultFloor = adsParams.getfAdsInterstitialFloorOptimizationModel().adUnitMedium
                val bDefaultFloor = adsParams.getfAdsInterstitialFloorOptimizationModel().adUnitMain
                if (aDefaultFloor.isNonBlank()) {
                    list.add(aDefaultFloor)
                }

                if (cDefaultFloor.isNonBlank()) {
                    list.add(cDefaultFloor)
                }

                if (bDefaultFloor.isNonBlank()) {
                    list.add(bDefaultFloor)
                }
            }

            // Only cascade units that pass isValidAdUnitId (non-blank and allowed, as the cascade
            // mappers check) are added, and a null cascade adds nothing.
            if (featureFlags.isEnabled(Feature.IS_INTERSTITIAL_CASCADE_WF)) {
                adsParams.interstitialCascade?.run {
                    this.waterfalls?.forEach {
                        if (it.adUnit.isValidAdUnitId()) {
                            list.add(it.adUnit)
                        }
                    }
                }
            }

            if (featureFlags.isEnabled(Feature.IS_REWARDED_CASCADE_WF)) {
                adsParams.rewardedCascade?.run {
                    this.waterfalls?.forEach {
                        if (it.adUnit.isValidAdUnitId()) {
                            list.add(it.adUnit)
                        }
                    }
                }
            }
        }
    }
}

private fun String.isValidAdUnitId(): Boolean = isNonBlank() && AppLovinSdkWrapper.isAdUnitAllowed(this)
