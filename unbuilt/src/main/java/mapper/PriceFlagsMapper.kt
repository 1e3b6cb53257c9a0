/*
 * Derives price-related booleans on AdsParams from integer values in a params JSON. applyFlag sets
 * bannerPrice, and applyFlags sets interstitialPrice and isSingleViewBanner; both read the price
 * from PriceKeys.priceKey().
 */
package mapper

import com.lanbezo.applovinmax.AdsParams
import org.json.JSONObject

abstract class PriceFlagsMapper {
    companion object {
        fun applyFlag(paramsObject: JSONObject?, adsParams: AdsParams?) {
            // With a null paramsObject the safe call yields null, and null == 1 is false, so the
            // flag is cleared rather than left unchanged.
            val bannerPrice = paramsObject?.optInt(PriceKeys.priceKey(), 0) == 1
            adsParams?.bannerPrice = bannerPrice
        }

        fun applyFlags(paramsObject: JSONObject?, adsParams: AdsParams?) {
            val interstitialPrice = paramsObject?.optInt(PriceKeys.priceKey(), 0) == 1
            val isSingleViewBanner = paramsObject?.optInt(PriceKeys.singleViewBannerKey(), 0) == 1
            adsParams?.interstitialPrice = interstitialPrice
            adsParams?.isSingleViewBanner = isSingleViewBanner
        }
    }
}
