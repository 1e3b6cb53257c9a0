/*
 * Encodes flag parameters as a base-10 number string and finds which waterfall network loaded an
 * ad.
 */
package com.almedex.applovinmax.usecases

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxNetworkResponseInfo

class FAdsPrepareParamsForEventUseCaseImpl : FAdsPrepareParamsForEventUseCase {


    /**
     * Sets one bit per true flag. Only isBidding is used: true gives "1", false gives "0".
     */
    override fun generateParamFlags(flagsParams: FlagsParams): String {
        var result = 0L
        with(flagsParams) {
            if (isBidding) {
                result = result or IS_BIDDING_FLAG
            }
        }
        return result.toString(radix = RADIX)
    }

    /**
     * Returns the first response marked AD_LOADED. Returns null when the waterfall or its list is
     * null or when nothing loaded.
     */
    override fun getCurrentMaxNetworkResponseInfoFromWF(ad: MaxAd): MaxNetworkResponseInfo? {
        return ad.waterfall?.networkResponses?.firstOrNull {
            it.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED
        }
    }

}
