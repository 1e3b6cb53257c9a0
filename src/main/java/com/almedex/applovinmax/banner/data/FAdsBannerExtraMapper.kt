/*
 * Builds the list of extra banner waterfalls from the config's "bannersExtra" array. Each entry is
 * checked in turn: it needs an "adUnit" key whose value FadsApplovinNetwork accepts, non-empty ad
 * unit and id strings, and a "manualDelays" object, and entries that fall short are skipped. An ad
 * unit that is refused also sets FAdsUtils.isPartialUsageConfig. The kept items are sorted by
 * wfExtraId and stored on FAdsParams as a CopyOnWriteArrayList; a missing array or any exception
 * stores null.
 */
package com.almedex.applovinmax.banner.data

import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsUtils
import com.almedex.applovinmax.FadsApplovinNetwork
import com.almedex.applovinmax.isNegativeValueOrZero
import com.almedex.applovinmax.isNotBlankOrNotEmpty
import com.almedex.applovinmax.logs.LogManager
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

private const val KEY_AD_BANNER_ADUNIT = "adUnit"
private const val KEY_AD_BANNER_EXTRA = "bannersExtra"
const val KEY_AD_BANNER_REVENUE_TIME_MULTIPLIER = "revenueTimeMultiplier"
const val KEY_AD_BANNER_REVENUE_TIME_MULTIPLIER_DEFAULT = 1.0
private const val KEY_AD_BANNER_WF_ID = "id"

class FAdsBannerExtraMapper private constructor() {
    companion object {

        /**
         * Entries without an "adUnit" key are skipped without a log. getJSONObject throws when an
         * element is not an object, and parse catches that by storing null for the whole list.
         */
        private fun extractBannerExtraItems(
            rootArrayJsonObject: JSONArray,
            arrayOfBannerExtraWf: ArrayList<FAdsBannerExtraWFModel>
        ) {
            for (position in 0 until rootArrayJsonObject.length()) {
                val bannerExtraJsonObject = rootArrayJsonObject.getJSONObject(position)
                if (bannerExtraJsonObject.has(KEY_AD_BANNER_ADUNIT)) {
                    val adUnitKey = bannerExtraJsonObject.getString(KEY_AD_BANNER_ADUNIT)

                    // A refused ad unit marks the config as only partly usable and skips the
                    // entry, without failing the whole parse.
                    if (!FadsApplovinNetwork.isPossibleUseAdUnit(adUnitKey)) {
                        LogManager.writeLogs("[Protection of selective init]: FAdsBannerExtraMapper failed to get set from config.")
                        FAdsUtils.isPartialUsageConfig.set(true)
                        continue
                    }

                    // A missing id falls back to an empty string, which the next check then
                    // rejects.
                    val idKey = bannerExtraJsonObject.optString(KEY_AD_BANNER_WF_ID, "")

                    if (!(adUnitKey.isNotBlankOrNotEmpty() && idKey.isNotBlankOrNotEmpty())) {
                        LogManager.writeLogs("FAdsBannerExtraMapper, error in parsing, $KEY_AD_BANNER_ADUNIT or $KEY_AD_BANNER_WF_ID is empty")
                        continue
                    }

                    val revenueTimeMultiplier =
                        bannerExtraRevenueTimeMultiplier(bannerExtraJsonObject)
                    createBannerExtraItem(
                        bannerExtraJsonObject,
                        adUnitKey,
                        idKey,
                        revenueTimeMultiplier,
                        arrayOfBannerExtraWf
                    )
                }
            }
        }

        @Synchronized
        fun bannerExtraRevenueTimeMultiplier(bannerExtraItemJSONObject: JSONObject): Double {
            val revenueTimeMultiplierRaw = bannerExtraItemJSONObject.optDouble(
                KEY_AD_BANNER_REVENUE_TIME_MULTIPLIER,
                KEY_AD_BANNER_REVENUE_TIME_MULTIPLIER_DEFAULT
            )

            return if (revenueTimeMultiplierRaw.isNegativeValueOrZero()) {
                KEY_AD_BANNER_REVENUE_TIME_MULTIPLIER_DEFAULT
            } else {
                revenueTimeMultiplierRaw
            }
        }

        /**
         * Only entries that contain "manualDelays" produce an item; without it the entry is
         * dropped even though its ad unit and id passed.
         */
        private fun createBannerExtraItem(
            bannerExtraItemJSONObject: JSONObject,
            adKey: String,
            idKey: String,
            revenueTimeMultiplier: Double,
            arrayOfBannerExtraWf: ArrayList<FAdsBannerExtraWFModel>
        ) {
            if (bannerExtraItemJSONObject.has("manualDelays")) {
                // getJSONObject throws if "manualDelays" is not an object, and that failure ends
                // in parse storing null.
                val manualDelaysJSONObject =
                    bannerExtraItemJSONObject.getJSONObject("manualDelays")
                val isFeatureEnabled =
                    FAdsBannerManualDelaysMapper.extractIsFeatureOn(manualDelaysJSONObject)
                val isShowBothBanners =
                    FAdsBannerManualDelaysMapper.extractIsEnabledDoubleViews(
                        manualDelaysJSONObject
                    )
                val precacheGlobalDelay =
                    FAdsBannerManualDelaysMapper.extractGlobalTimeFoPrecacheBanner(
                        manualDelaysJSONObject
                    )
                val showGlobalDelay =
                    FAdsBannerManualDelaysMapper.extractGlobalTimeToShowBanner(
                        manualDelaysJSONObject
                    )
                val timeToWaitResponse =
                    FAdsBannerManualDelaysMapper.extractTimeToWaitResponse(manualDelaysJSONObject)
                val timeForNetworks =
                    FAdsBannerManualDelaysMapper.extractTimeForNetworks(manualDelaysJSONObject)
                // Arguments are passed by position, so their order must match
                // FAdsBannerExtraWFModel's constructor.
                val cloneExtraBannerWf = FAdsBannerExtraWFModel(
                    adKey,
                    idKey,
                    revenueTimeMultiplier,
                    isFeatureEnabled,
                    isShowBothBanners,
                    precacheGlobalDelay,
                    showGlobalDelay,
                    timeToWaitResponse,
                    timeForNetworks
                )
                arrayOfBannerExtraWf.add(cloneExtraBannerWf)
            }
        }

        /**
         * A list that is present but empty, because every entry was skipped, is stored as an empty
         * list rather than null. Only a missing array or a failure stores null.
         */
        private fun setUpArrayOfBannerExtraWf(
            params: FAdsParams?,
            arrayOfBannerExtraWf: ArrayList<FAdsBannerExtraWFModel>?
        ) {
            if (arrayOfBannerExtraWf != null) {
                // sort by wf extra id
                if (arrayOfBannerExtraWf.size > 1) {
                    // The list is sorted in place before it is copied, so the stored copy keeps
                    // the wfExtraId order.
                    arrayOfBannerExtraWf.sortBy { it.wfExtraId }
                }
                params?.setUpArrayOfBannerExtraWf(CopyOnWriteArrayList(arrayOfBannerExtraWf))
            } else {
                params?.setUpArrayOfBannerExtraWf(null)
            }
        }


        /**
         * Must run after FAdsParams exists; a null params makes every branch a no-op apart from
         * logging.
         */
        fun parse(params: FAdsParams?, rootObjectJson: JSONObject?) {
            try {
                if (rootObjectJson != null && rootObjectJson.has(KEY_AD_BANNER_EXTRA)) {
                    val rootArrayJsonObject = rootObjectJson.getJSONArray(KEY_AD_BANNER_EXTRA)
                    val arrayOfBannerExtraWf = arrayListOf<FAdsBannerExtraWFModel>()

                    extractBannerExtraItems(rootArrayJsonObject, arrayOfBannerExtraWf)

                    setUpArrayOfBannerExtraWf(params, arrayOfBannerExtraWf)
                } else {
                    setUpArrayOfBannerExtraWf(params, null)
                }
            } catch (ex: Exception) {
                // Any parse failure discards the items already collected and clears the list on
                // params.
                setUpArrayOfBannerExtraWf(params, null)
                LogManager.writeLogs("FAdsBannerExtraMapper, error in parsing: %s", ex.localizedMessage)
            }
        }
    }
}
