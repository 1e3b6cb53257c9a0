/*
 * Builds a flags string for event parameters and picks the loaded network response of an ad.
 */
package com.almedex.applovinmax.usecases

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxNetworkResponseInfo

interface FAdsPrepareParamsForEventUseCase {
    fun generateParamFlags(flagsParams: FlagsParams): String

    fun getCurrentMaxNetworkResponseInfoFromWF(ad: MaxAd): MaxNetworkResponseInfo?
}
