/*
 * Pairs two optional callbacks so they can be stored, passed and compared as one value; either or
 * both may be null.
 */
package models

import com.lanbezo.applovinmax.FAdsInterstitialInitAdUnitCallback
import com.lanbezo.applovinmax.FAdsProxyApplovinCallback

class FadsInterstitialInitAdUnitCallbackWrapper(
    private val proxyCallback: FAdsProxyApplovinCallback?,
    private val initCallback: FAdsInterstitialInitAdUnitCallback?
) {

    fun getInitCallback() = initCallback

    fun getProxyCallback() = proxyCallback


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FadsInterstitialInitAdUnitCallbackWrapper) return false

        // Each check uses the callback's own equals, so two wrappers match only when both
        // callbacks match by that rule; two nulls match.
        if (proxyCallback != other.proxyCallback) return false
        if (initCallback != other.initCallback) return false

        return true
    }

    override fun hashCode(): Int {
        // A null callback contributes 0, so a wrapper holding two nulls hashes to 31 * 0 + 0 = 0.
        var result = proxyCallback?.hashCode() ?: 0
        result = 31 * result + (initCallback?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "FadsInterstitialInitAdUnitCallbackWrapper(adProxyApplovinCallback=$proxyCallback, adInterstitialInitAdUnitCallback=$initCallback)"
    }
}
