/*
 * Generic callback for banner state changes. The contravariant T lets broader-typed listeners
 * receive narrower states.
 */
package com.almedex.applovinmax.banner.presentation

interface FAdsBannerStatesListener<in T> {
    fun onBannerStateUpdated(state: T?)
}
