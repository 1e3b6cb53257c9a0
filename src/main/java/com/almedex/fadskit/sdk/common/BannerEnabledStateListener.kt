/*
 * Callback contract through which an implementer is told whether the banner is enabled.
 */
package com.almedex.fadskit.sdk.common

interface BannerEnabledStateListener {
    fun onBannerEnabled(isEnabled: Boolean)
}
