/*
 * Supplies banner show and precache delays per network through two overload pairs. Overloads an
 * implementation does not override return 0 for the request offset and 15000 for showing.
 */
package com.almedex.applovinmax.banner.domain

import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel

interface FAdsBannerPrecacheTimeUseCase {
    fun getTimeForRequest(network: String?): Long = 0L
    fun getTimeToShow(network: String?): Long = 15000L
    fun getTimeForRequest(fAdsBannerExtraWFModel: FAdsBannerExtraWFModel, network: String?): Long = 0L
    fun getTimeToShow(fAdsBannerExtraWFModel: FAdsBannerExtraWFModel, network: String?): Long = 15000L
}
