/*
 * Declares a callable contract taking a MAX ad, its format, parameters and a nullable listener.
 */
package com.almedex.applovinmax

import com.applovin.mediation.MaxAd

interface FAdsRevenuePaidEventUseCase {
    operator fun invoke(
        ad: MaxAd,
        listener: FAdsApplovinMaxListener?,
        format: AdFormat,
        params: FAdsParams
    )
}
