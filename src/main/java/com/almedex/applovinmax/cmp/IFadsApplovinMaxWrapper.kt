package com.almedex.applovinmax.cmp

/**
 * The implementation also calls [function] when no activity is available, without touching the
 * SDK.
 */
internal interface IFadsApplovinMaxWrapper {

    /**
     * Configures and initializes the applovin max sdk, then calls [function].
     *
     * @param settings Pass the @FAdsApplovinMaxSettings to handle configuration from you side for applovin max sdk.
     */
    fun fAdsConsentInitialize(
        provider: String,
        userIdentifier: String?,
        settings: FAdsApplovinMaxSettings?,
        function: () -> Unit
    )
}
