package usecase

import android.app.Activity
import com.lanbezo.applovinmax.AppLovinSdkWrapper
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.isNonBlank
import com.lanbezo.applovinmax.isValidAdUnitId
import featureflag.FAdsFeatureFlag
import featureflag.FAdsFeatureFlagProvider

internal abstract class FAdsB2bAdUnitIds {
    companion object {
        /**
         * Stores the unit ids of the enabled features as one comma-separated string. When nothing
         * qualifies, an empty string is stored.
         */
        fun sendB2bUnitIds(activity: Activity?, fAdsParams: FAdsParams, featureFlagProvider: FAdsFeatureFlagProvider) {
            val list = arrayListOf<String?>()
            collectUnitIds(featureFlagProvider, fAdsParams, list)
            val lastUnitId = list.lastOrNull()
            // Blank entries add nothing, and every id except the last one is followed by ", ". For
            // example, ["a", "b"] gives "a, b".
            val disabledUnitIdsString = list.fold("") { acc, unitId ->
                when {
                    !unitId.isNonBlank() -> {
                        acc
                    }
                    unitId.equals(lastUnitId, ignoreCase = true) -> {
                        "$acc$unitId"
                    }
                    else -> {
                        "$acc$unitId, "
                    }
                }
            }

            AppLovinSdkWrapper.ops.storeString(activity, "disable_b2b_ad_unit_ids", disabledUnitIdsString)
        }

        /**
         * The order of the additions fixes the order of the stored string and which id counts as
         * last. That order is the interstitial, extra, fast, rewarded and rewarded extra ids, then
         * floors A, C and B, then the interstitial cascade and finally the rewarded cascade.
         */
        private fun collectUnitIds(featureFlags: FAdsFeatureFlagProvider, adsParams: FAdsParams, list: ArrayList<String?>) {
            (if (featureFlags.isEnabled(FAdsFeatureFlag.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL)) {
                adsParams.interstitialUnitId.orEmpty()
            } else {
                ""
            }).also { force ->
                if (force.isNonBlank()) {
                    list.add(force)
                }
            }

            (if (featureFlags.isEnabled(FAdsFeatureFlag.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_EXTRA)) {
                adsParams.interstitialExtraUnitId.orEmpty()
            } else {
                ""
            }).also { force ->
                if (force.isNonBlank()) {
                    list.add(force)
                }
            }

            (if (featureFlags.isEnabled(FAdsFeatureFlag.MEDIATION_SEQUENTIAL_CACHING_INTERSTITIAL_FAST)) {
                adsParams.interstitialFastUnitId.orEmpty()
            } else {
                ""
            }).also { force ->
                if (force.isNonBlank()) {
                    list.add(force)
                }
            }

            (if (featureFlags.isEnabled(FAdsFeatureFlag.MEDIATION_SEQUENTIAL_CACHING_REWARDED)) {
                adsParams.rewardedUnitId.orEmpty()
            } else {
                ""
            }).also { force ->
                if (force.isNonBlank()) {
                    list.add(force)
                }
            }

            (if (featureFlags.isEnabled(FAdsFeatureFlag.MEDIATION_SEQUENTIAL_CACHING_REWARDED_EXTRA)) {
                adsParams.rewardedExtraUnitId.orEmpty()
            } else {
                ""
            }).also { force ->
                if (force.isNonBlank()) {
                    list.add(force)
                }
            }

            // Floor ids are appended in A, C, B order, not alphabetical order.
            if (featureFlags.isEnabled(FAdsFeatureFlag.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)) {
                val aDefaultFloor = adsParams.floorOptimization.unitIdA
                val cDefaultFloor = adsParams.floorOptimization.unitIdC
                val bDefaultFloor = adsParams.floorOptimization.unitIdB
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

            // Only cascade units that pass isValidAdUnitId are added, and a null waterfall or list
            // adds nothing.
            if (featureFlags.isEnabled(FAdsFeatureFlag.IS_INTERSTITIAL_CASCADE_WF)) {
                adsParams.interstitialWaterfall?.run {
                    this.waterfalls?.forEach {
                        if (it.adUnit.isValidAdUnitId()) {
                            list.add(it.adUnit)
                        }
                    }
                }
            }

            if (featureFlags.isEnabled(FAdsFeatureFlag.IS_REWARDED_CASCADE_WF)) {
                adsParams.rewardedWaterfall?.run {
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
