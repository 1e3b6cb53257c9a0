package usecase

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxNetworkResponseInfo

/**
 * The values an ad event carries besides the ad's own (FAdsAdParamsProviderImpl).
 */
interface FAdsAdParamsProvider {
    fun getNetworkName(flagsParams: FAdsFlagsParams): String

    fun getAdCount(): Int

    fun getRevenueCount(): Int

    fun getNetworkResponseInfo(ad: MaxAd): MaxNetworkResponseInfo?
}
