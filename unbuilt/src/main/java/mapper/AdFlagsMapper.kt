/*
 * Sets four boolean flags on AdsParams from integer values in a params JSON, where only the value
 * 1 counts as true. A null JSON resets all four to false, and a null AdsParams leaves everything
 * unchanged.
 */
package mapper

import com.lanbezo.applovinmax.AdsParams
import org.json.JSONObject

abstract class AdFlagsMapper {
    companion object {
        fun applyFlags(paramsObject: JSONObject?, adsParams: AdsParams?) {
            if (adsParams == null) return
            if (paramsObject == null) {
                adsParams.rewardedPrice = false
                adsParams.bannerBid = false
                adsParams.forceReload = false
                adsParams.bannerAutoShow = false
                return
            }
            // A missing key, 0 or 2 all give false; only 1 gives true.
            adsParams.rewardedPrice = paramsObject.optInt(PriceKeys.priceKey(), 0) == 1
            adsParams.bannerBid = paramsObject.optInt("isRewardedOnFailShow", 0) == 1
            adsParams.forceReload = paramsObject.optInt(BannerKeys.forceReloadKey(), 0) == 1
            adsParams.bannerAutoShow = paramsObject.optInt(BannerKeys.bannerAutoShowKey(), 0) == 1
        }
    }
}
