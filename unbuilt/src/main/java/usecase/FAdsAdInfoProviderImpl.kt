/*
 * Finds the first waterfall response in the loaded state, and turns the bidding flag into the
 * string "1" or "0".
 */
package usecase

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxNetworkResponseInfo

internal class FAdsAdInfoProviderImpl : FAdsAdInfoProvider {

    /**
     * Returns null when the ad has no waterfall or no response loaded.
     */
    override fun findLoadedNetworkResponse(ad: MaxAd): MaxNetworkResponseInfo? = ad.waterfall
        ?.networkResponses
        ?.firstOrNull { it.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED }

    override fun encodeBidding(flagsParams: FAdsFlagsParams): String = (when (flagsParams.isBidding()) {
        true -> 1L
        else -> 0L
    }).toString()
}
