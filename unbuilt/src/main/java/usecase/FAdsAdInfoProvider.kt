/*
 * Declares a lookup of the loaded network response in a MaxAd waterfall and a string encoding of
 * the bidding flag.
 */
package usecase

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxNetworkResponseInfo

internal interface FAdsAdInfoProvider {

    fun findLoadedNetworkResponse(ad: MaxAd): MaxNetworkResponseInfo?

    fun encodeBidding(flagsParams: FAdsFlagsParams): String
}
