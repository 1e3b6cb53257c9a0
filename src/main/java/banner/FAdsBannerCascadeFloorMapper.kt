/*
 * Reads a bannersCascade JSON block into a cascade floor model that is stored on the settings, or
 * stores null instead. Each waterfall entry needs a non-empty trimmed adUnit that the wrapper
 * allows. The settings' banner ad unit is added last under id main. An empty result also raises
 * the protectionFailed flag, while a thrown exception only clears the model and logs.
 */
package banner

import com.lanbezo.applovinmax.AppLovinSdkWrapper
import com.lanbezo.applovinmax.FAdsConfigUtils
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsTimeUtils
import com.lanbezo.applovinmax.isNotBlank
import logging.Logger
import org.json.JSONObject

internal abstract class FAdsBannerCascadeFloorMapper  {
    companion object mapper {
        fun parseBannersCascade(settings: FAdsParams?, bannersCascade: JSONObject?) {
            try {
                if (settings == null || bannersCascade == null || !bannersCascade.has("bannersCascade")) {
                    settings?.setBannerCascadeFloorModel(null)
                    return
                }
                val cascade = bannersCascade.getJSONObject("bannersCascade")
                // A missing retry gives 3, and any value that isNotNegative rejects also becomes
                // 3.
                val countRetry = cascade.optInt("retry", 3).takeIf { FAdsTimeUtils.isNotNegative(it.toLong()) } ?: 3
                val wfArray = cascade.optJSONArray("waterfalls")
                val waterfalls = ArrayList<FAdsBannerCascadeWaterfall>()
                if (wfArray != null) {
                    for (i in 0 until wfArray.length()) {
                        // A non-object entry gives a null obj, so id and adUnit become empty and
                        // the entry is dropped.
                        val obj = wfArray.optJSONObject(i)
                        val id = obj?.optString("id")?.trim().orEmpty()
                        val adUnit = obj?.optString("adUnit")?.trim().orEmpty()
                        if (adUnit.isNotEmpty() && AppLovinSdkWrapper.isAdUnitAllowed(adUnit)) {
                            waterfalls.add(FAdsBannerCascadeWaterfall(id = id, adUnit = adUnit))
                        }
                    }
                }
                // The main banner ad unit from the settings is appended after the configured waterfalls
                if (settings.getAdUnitBanner().isNotBlank()) {
                    waterfalls.add(FAdsBannerCascadeWaterfall(id = "main", adUnit = settings.getAdUnitBanner()))
                }
                // Reached only when no configured waterfall survived and the main ad unit is
                // blank.
                if (waterfalls.isNullOrEmpty()) {
                    Logger.printLog("FAdsBannerCascadeFloorMapper: no valid waterfalls or main ad unit empty.")
                    settings.setBannerCascadeFloorModel(null)
                    FAdsConfigUtils.protectionFailed.set(true)
                    return
                }
                // adUnitMain is the settings' banner ad unit as read, which may be blank when only
                // configured waterfalls exist.
                settings.setBannerCascadeFloorModel(FAdsBannerCascadeFloorModel(waterfalls = waterfalls, adUnitMain = settings.getAdUnitBanner(), countRetry = countRetry))
            } catch (e: Exception) {
                settings?.setBannerCascadeFloorModel(null)
                Logger.printLog("FAdsBannerCascadeFloorMapper: error parsing bannerFloorOptimization: %s",  e.localizedMessage)
            }
        }
    }
}
