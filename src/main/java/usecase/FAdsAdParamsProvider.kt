package usecase

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxNetworkResponseInfo

/**
 * Event params for the full-screen ad managers (FAdsAdParamsProviderImpl): the answering network's
 * response and the encoded flags.
 */
interface FAdsAdParamsProvider {
    fun getNetworkName(flagsParams: FAdsFlagsParams): String

    fun getAdCount(): Int

    fun getRevenueCount(): Int

    fun getNetworkResponseInfo(ad: MaxAd): MaxNetworkResponseInfo?
}
