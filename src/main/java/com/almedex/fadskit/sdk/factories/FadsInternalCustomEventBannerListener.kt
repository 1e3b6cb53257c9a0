/*
 * Extends the banner custom event listener with a setter that hands it an optional
 * ObservableManager.
 */
package com.almedex.fadskit.sdk.factories

import com.almedex.fadskit.sdk.banner.FadsCustomEventBanner
import com.almedex.fadskit.sdk.common.ObservableManager

interface FadsInternalCustomEventBannerListener : FadsCustomEventBanner.CustomEventBannerListener {
    /**
     * Accepts null, so implementations must cope without a manager.
     */
    fun setServiceLocator(serviceLocator: ObservableManager?)
}
