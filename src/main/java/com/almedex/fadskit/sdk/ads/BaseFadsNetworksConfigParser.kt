/*
 * Maps a mediation network's class name to a NetworksDataNames bundle built from
 * FadsMediationNetworkFullNames texts. Each branch compares the input with a network's NETWORK
 * text, ignoring case, and the first matching branch supplies five strings in a fixed order:
 * CONFIG, NETWORK, BANNER, INTERSTITIAL, REWARDED. A few networks have no text for one ad format
 * and pass an empty string in that slot instead. Three networks also accept names that merely end
 * with their NETWORK text. Input that matches no branch yields null, so callers must handle an
 * unknown network.
 */
package com.almedex.fadskit.sdk.ads

import com.almedex.fadskit.sdk.models.NetworksDataNames

/**
 * The private constructor prevents instances, so the lookup is reached only through the companion
 * object.
 */
class BaseFadsNetworksConfigParser private constructor() {

    companion object {
        /**
         * The when branches are tested top to bottom, so a name that matches several texts gets
         * the first matching network's bundle. Tests are case-insensitive, so "ADMOB" and "admob"
         * behave alike if the stored text is either. There is no trimming, so surrounding
         * whitespace makes an exact-match branch fail.
         */
        fun getAdapterConfigClassNameByNetworkType(className: String): NetworksDataNames? {
            return when {
                // Every exact branch follows this pattern. The returned bundle repeats the NETWORK
                // text as its second argument, so callers get the canonical spelling rather than
                // the caller's casing.
                className.equals(
                    FadsMediationNetworkFullNames.ADMOB_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.ADMOB_CONFIG.text,
                    FadsMediationNetworkFullNames.ADMOB_NETWORK.text,
                    FadsMediationNetworkFullNames.ADMOB_BANNER.text,
                    FadsMediationNetworkFullNames.ADMOB_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.ADMOB_REWARDED.text
                )
                // The rewarded slot is an empty string here, so a consumer reading that position
                // gets "" instead of a name.
                className.equals(
                    FadsMediationNetworkFullNames.AMAZON_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.AMAZON_CONFIG.text,
                    FadsMediationNetworkFullNames.AMAZON_NETWORK.text,
                    FadsMediationNetworkFullNames.AMAZON_BANNER.text,
                    FadsMediationNetworkFullNames.AMAZON_INTERSTITIAL.text,
                    ""
                )
                className.equals(
                    FadsMediationNetworkFullNames.ADCOLONY_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.ADCOLONY_CONFIG.text,
                    FadsMediationNetworkFullNames.ADCOLONY_NETWORK.text,
                    FadsMediationNetworkFullNames.ADCOLONY_BANNER.text,
                    FadsMediationNetworkFullNames.ADCOLONY_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.ADCOLONY_REWARDED.text
                )
                className.equals(
                    FadsMediationNetworkFullNames.APPLOVIN_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.APPLOVIN_CONFIG.text,
                    FadsMediationNetworkFullNames.APPLOVIN_NETWORK.text,
                    FadsMediationNetworkFullNames.APPLOVIN_BANNER.text,
                    FadsMediationNetworkFullNames.APPLOVIN_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.APPLOVIN_REWARDED.text
                )
                className.equals(
                    FadsMediationNetworkFullNames.BIDMACHINE_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.BIDMACHINE_CONFIG.text,
                    FadsMediationNetworkFullNames.BIDMACHINE_NETWORK.text,
                    FadsMediationNetworkFullNames.BIDMACHINE_BANNER.text,
                    FadsMediationNetworkFullNames.BIDMACHINE_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.BIDMACHINE_REWARDED.text
                )
                className.equals(
                    FadsMediationNetworkFullNames.CHARTBOOST_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.CHARTBOOST_CONFIG.text,
                    FadsMediationNetworkFullNames.CHARTBOOST_NETWORK.text,
                    FadsMediationNetworkFullNames.CHARTBOOST_BANNER.text,
                    FadsMediationNetworkFullNames.CHARTBOOST_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.CHARTBOOST_REWARDED.text
                )
                className.equals(
                    FadsMediationNetworkFullNames.FACEBOOK_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.FACEBOOK_CONFIG.text,
                    FadsMediationNetworkFullNames.FACEBOOK_NETWORK.text,
                    FadsMediationNetworkFullNames.FACEBOOK_BANNER.text,
                    FadsMediationNetworkFullNames.FACEBOOK_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.FACEBOOK_REWARDED.text
                )
                className.equals(
                    FadsMediationNetworkFullNames.FYBER_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.FYBER_CONFIG.text,
                    FadsMediationNetworkFullNames.FYBER_NETWORK.text,
                    FadsMediationNetworkFullNames.FYBER_BANNER.text,
                    FadsMediationNetworkFullNames.FYBER_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.FYBER_REWARDED.text
                )
                // The banner slot is an empty string for this network, while interstitial and
                // rewarded carry names.
                className.equals(
                    FadsMediationNetworkFullNames.IRONSOURCE_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.IRONSOURCE_CONFIG.text,
                    FadsMediationNetworkFullNames.IRONSOURCE_NETWORK.text,
                    "",
                    FadsMediationNetworkFullNames.IRONSOURCE_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.IRONSOURCE_REWARDED.text
                )
                className.equals(FadsMediationNetworkFullNames.SMAATO_NETWORK.text, true) ->
                    NetworksDataNames(
                        FadsMediationNetworkFullNames.SMAATO_CONFIG.text,
                        FadsMediationNetworkFullNames.SMAATO_NETWORK.text,
                        FadsMediationNetworkFullNames.SMAATO_BANNER.text,
                        FadsMediationNetworkFullNames.SMAATO_INTERSTITIAL.text,
                        FadsMediationNetworkFullNames.SMAATO_REWARDED.text
                    )
                className.equals(
                    FadsMediationNetworkFullNames.UNITY_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.UNITY_CONFIG.text,
                    FadsMediationNetworkFullNames.UNITY_NETWORK.text,
                    FadsMediationNetworkFullNames.UNITY_BANNER.text,
                    FadsMediationNetworkFullNames.UNITY_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.UNITY_REWARDED.text
                )
                className.equals(
                    FadsMediationNetworkFullNames.VERIZON_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.VERIZON_CONFIG.text,
                    FadsMediationNetworkFullNames.VERIZON_NETWORK.text,
                    FadsMediationNetworkFullNames.VERIZON_BANNER.text,
                    FadsMediationNetworkFullNames.VERIZON_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.VERIZON_REWARDED.text
                )
                // Besides an exact match, any class name ending with the Vungle NETWORK text is
                // accepted, ignoring case. For example, a package-qualified name whose last
                // segment is that text resolves here. Such a name only reaches this branch if no
                // earlier exact branch matched it first.
                className.equals(FadsMediationNetworkFullNames.VUNGLE_NETWORK.text, true) ||
                        className.endsWith(FadsMediationNetworkFullNames.VUNGLE_NETWORK.text, true) -> {
                    NetworksDataNames(
                        FadsMediationNetworkFullNames.VUNGLE_CONFIG.text,
                        FadsMediationNetworkFullNames.VUNGLE_NETWORK.text,
                        FadsMediationNetworkFullNames.VUNGLE_BANNER.text,
                        FadsMediationNetworkFullNames.VUNGLE_INTERSTITIAL.text,
                        FadsMediationNetworkFullNames.VUNGLE_REWARDED.text
                    )
                }
                // The same suffix rule as the Vungle branch applies: a name ending with the Vaveda
                // NETWORK text, in any case, returns this bundle.
                className.equals(
                    FadsMediationNetworkFullNames.VAVEDA_NETWORK.text, true
                ) ||
                        className.endsWith(FadsMediationNetworkFullNames.VAVEDA_NETWORK.text, true) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.VAVEDA_CONFIG.text,
                    FadsMediationNetworkFullNames.VAVEDA_NETWORK.text,
                    FadsMediationNetworkFullNames.VAVEDA_BANNER.text,
                    FadsMediationNetworkFullNames.VAVEDA_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.VAVEDA_REWARDED.text
                )
                // As with IronSource, the banner position holds an empty string and the other
                // format slots carry names.
                className.equals(
                    FadsMediationNetworkFullNames.HYPER_MX_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.HYPER_MX_CONFIG.text,
                    FadsMediationNetworkFullNames.HYPER_MX_NETWORK.text,
                    "",
                    FadsMediationNetworkFullNames.HYPER_MX_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.HYPER_MX_REWARDED.text
                )
                className.equals(
                    FadsMediationNetworkFullNames.OGURY_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.OGURY_CONFIG.text,
                    FadsMediationNetworkFullNames.OGURY_NETWORK.text,
                    FadsMediationNetworkFullNames.OGURY_BANNER.text,
                    FadsMediationNetworkFullNames.OGURY_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.OGURY_REWARDED.text
                )
                className.equals(
                    FadsMediationNetworkFullNames.PREBID_NETWORK.text, true
                ) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.PREBID_CONFIG.text,
                    FadsMediationNetworkFullNames.PREBID_NETWORK.text,
                    FadsMediationNetworkFullNames.PREBID_BANNER.text,
                    FadsMediationNetworkFullNames.PREBID_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.PREBID_REWARDED.text
                )
                // This is the last suffix-matching branch. A name ending with the Pangle NETWORK
                // text matches here only when no branch above claimed it, and anything still
                // unmatched falls through to null.
                className.equals(
                    FadsMediationNetworkFullNames.PANGLE_NETWORK.text, true
                ) ||
                        className.endsWith(FadsMediationNetworkFullNames.PANGLE_NETWORK.text, true) -> NetworksDataNames(
                    FadsMediationNetworkFullNames.PANGLE_CONFIG.text,
                    FadsMediationNetworkFullNames.PANGLE_NETWORK.text,
                    FadsMediationNetworkFullNames.PANGLE_BANNER.text,
                    FadsMediationNetworkFullNames.PANGLE_INTERSTITIAL.text,
                    FadsMediationNetworkFullNames.PANGLE_REWARDED.text
                )
                else -> null
            }
        }
    }
}
