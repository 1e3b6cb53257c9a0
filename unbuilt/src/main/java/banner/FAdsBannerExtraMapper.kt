/*
 * Parses the bannersExtra array of banner settings into BannerExtraItem entries, sorts them by
 * wfExtraId and stores them in BannerConfig as a CopyOnWriteArrayList. parseExtras filters out
 * entries with a missing adUnit, a disallowed ad unit, or a blank adUnit or id. addManualDelays
 * appends an item only when a manualDelays object is present, reading its fields through
 * BannerManualDelaysMapper. Absent settings and any parsing exception both pass null to the
 * config.
 */
package banner

import com.lanbezo.applovinmax.AppLovinSdkWrapper
import com.lanbezo.applovinmax.BannerConfig
import com.lanbezo.applovinmax.InitProtection
import com.lanbezo.applovinmax.isInvalidNumber
import com.lanbezo.applovinmax.isNonBlank
import java.util.concurrent.CopyOnWriteArrayList
import logging.AdsLogger
import org.json.JSONArray
import org.json.JSONObject

abstract class FAdsBannerExtraMapper {

    //region Companion
    /** @suppress */
    internal companion object {

        fun parseBannersExtra(bannerConfig: BannerConfig?, settings: JSONObject?) {
            try {
                // Covers both a null settings object and a missing key, since a call on null
                // settings yields null, which is not true.
                if (settings?.has("bannersExtra") != true) {
                    sendSortedExtras(bannerConfig, null)
                    return
                }

                val config = settings.getJSONArray("bannersExtra")
                val extras = ArrayList<BannerExtraItem>()
                parseExtras(config, extras)
                sendSortedExtras(bannerConfig, extras)
            } catch (ex: Exception) {
                sendSortedExtras(bannerConfig, null)
                AdsLogger.writer
                    .log(
                        "FAdsBannerExtraMapper, error in parsing: %s",
                        ex.localizedMessage
                    )
            }
        }

        fun sendSortedExtras(bannerConfig: BannerConfig?, extras: ArrayList<BannerExtraItem>?) {
            // A null list is passed as null to setBannersExtra and returns early, skipping the
            // sort and the copy.
            val extras = extras ?: run {
                bannerConfig?.setBannersExtra(null)
                return
            }

            if (extras.size > 1) {
                // The list is sorted in place, so the caller's extras list is reordered as well.
                extras.sortBy { it.wfExtraId }
            }

            if (bannerConfig != null) {
                // The sorted list is copied into a CopyOnWriteArrayList, so later changes to
                // extras do not reach the config.
                val seq = CopyOnWriteArrayList(extras)
                bannerConfig.setBannersExtra(seq)
            }
        }

        fun parseExtras(config: JSONArray, extras: ArrayList<BannerExtraItem>) {
            val count = config.length()
            // Each entry must be an object; getJSONObject throws otherwise, and the outer catch
            // then discards the whole list.
            for (i in 0..count - 1) {
                val configJSONObject = config.getJSONObject(i)
                if (!configJSONObject.has("adUnit")) continue

                val adUnit = configJSONObject.getString("adUnit")

                // A disallowed ad unit is skipped and also sets the shared
                // InitProtection.protectionFailed flag, which this code never resets.
                if (!AppLovinSdkWrapper.ops.isAdUnitAllowed(adUnit)) {
                    AdsLogger.writer
                        .log("[Protection of selective init]: FAdsBannerExtraMapper failed to get set from config.")
                    InitProtection.protectionFailed.set(true)
                    continue
                }

                // id defaults to an empty string, so a missing id is caught by the blank check
                // below.
                val id = configJSONObject.optString("id", "")

                if (!adUnit.isNonBlank() || !id.isNonBlank()) {
                    AdsLogger.writer
                        .log("FAdsBannerExtraMapper, error in parsing, adUnit or id is empty")
                    continue
                }

                val revenueTimeMultiplier = getRevenueTimeMultiplier(configJSONObject)

                addManualDelays(
                    configJSONObject,
                    adUnit,
                    id,
                    revenueTimeMultiplier,
                    extras
                )
            }
        }

        @Synchronized
        fun getRevenueTimeMultiplier(bannerExtraItemJSONObject: JSONObject): Double {
            // A missing revenueTimeMultiplier gives 1.0, and a value flagged by isInvalidNumber is
            // also replaced by 1.0.
            var revenueTimeMultiplier = bannerExtraItemJSONObject
                .optDouble("revenueTimeMultiplier", 1.0)
            if (revenueTimeMultiplier.isInvalidNumber()) {
                revenueTimeMultiplier = 1.0
            }

            return revenueTimeMultiplier
        }

        fun addManualDelays(
                bannerExtraItemJSONObject: JSONObject,
                adUnit: String,
                wfExtraId: String,
                revenueTimeMultiplier: Double,
                extras: ArrayList<BannerExtraItem>
        ) {
            // Entries without a manualDelays object pass every check yet add no item, so they
            // never reach the config.
            if (bannerExtraItemJSONObject.has("manualDelays")) {
                val manualDelaysJSONObject = bannerExtraItemJSONObject.getJSONObject("manualDelays")

                val mapper = BannerManualDelaysMapper
                val isOn = mapper.extractIsOn(manualDelaysJSONObject)
                val isDoubleViews = mapper.extractIsDoubleViews(manualDelaysJSONObject)
                val timeForPrecache = mapper.extractTimeForPrecache(manualDelaysJSONObject)
                val timeToShow = mapper.extractTimeToShow(manualDelaysJSONObject)
                val timeToWaitResponse = mapper.extractTimeToWaitResponse(manualDelaysJSONObject)
                val timeToShowByNetworks = mapper.extractTimeToShowByNetworks(manualDelaysJSONObject)

                extras.add(
                    BannerExtraItem(
                        adUnit,
                        wfExtraId,
                        revenueTimeMultiplier,
                        isOn,
                        isDoubleViews,
                        timeForPrecache,
                        timeToShow,
                        timeToWaitResponse,
                        timeToShowByNetworks
                    )
                )
            }
        }
    }
    //endregion
}
