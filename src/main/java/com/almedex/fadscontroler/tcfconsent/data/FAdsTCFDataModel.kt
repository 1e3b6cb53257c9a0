/*
 * Holds the settings a consent flow needs: an optional Activity, a test flag, string settings for
 * CDN location, domain, language, country, region and SDK id, a form strategy, a locale flag and
 * two nullable test labels. Callers fill a mutable Builder through chained setters, each returning
 * that same Builder, then call build to copy its current values into an immutable model. Builder
 * and model share the same defaults, so unset fields come out as empty strings, false, null or the
 * web view form strategy.
 */
package com.almedex.fadscontroler.tcfconsent.data

import android.app.Activity

/**
 * xCmpAbTestName and xCmpAbTestGroup have no defaults here, so direct construction must pass them,
 * while the Builder supplies null for both.
 */
data class FAdsTCFDataModel(
    val activity: Activity?,
    val isTestModeEnabled: Boolean = false,
    val oneTrustCdnLocation: String = "",
    val oneTrustDomain: String = "",
    val oneTrustLanguage: String = "",
    val oneTrustCountryCode: String = "",
    val oneTrustRegionCode: String = "",
    val oneTrustSDKId: String = "",
    val oneTrustFAdsTCFDataModelFormStrategy: FAdsTCFDataModelFormStrategy = FAdsTCFDataModelFormStrategy.FAdsTCFDataModelWebViewForm,
    val oneTrustFAdsForceEnLocale: Boolean = false,
    val xCmpAbTestName: String?,
    val xCmpAbTestGroup: String?
) {

    /**
     * The Builder is itself a data class with public vars, so fields can also be assigned
     * directly. Each build call makes a new model from the values at that moment.
     */
    data class Builder(
        var activity: Activity? = null,
        var isTestModeEnabled: Boolean = false,
        var oneTrustCdnLocation: String = "",
        var oneTrustDomain: String = "",
        var oneTrustLanguage: String = "",
        var oneTrustCountryCode: String = "",
        var oneTrustRegionCode: String = "",
        var oneTrustSDKId: String = "",
        var oneTrustFAdsTCFDataModelFormStrategy: FAdsTCFDataModelFormStrategy = FAdsTCFDataModelFormStrategy.FAdsTCFDataModelWebViewForm,
        var oneTrustFAdsForceEnLocale: Boolean = false,
        var xCmpAbTestName: String? = null,
        var xCmpAbTestGroup: String? = null
    ) {
        /**
         * Only accepts a non-null Activity; putting back null needs direct assignment to the
         * property.
         */
        fun activity(activity: Activity) = apply { this.activity = activity }
        fun setUpIsTestModeEnabled(isTestModeEnabled: Boolean) =
            apply { this.isTestModeEnabled = isTestModeEnabled }
        fun oneTrustCdnLocation(cdnLocation: String) =
            apply { this.oneTrustCdnLocation = cdnLocation }
        fun oneTrustDomain(domain: String) = apply { this.oneTrustDomain = domain }
        fun oneTrustLanguage(language: String) = apply { this.oneTrustLanguage = language }
        fun oneTrustCountryCode(countryCode: String) =
            apply { this.oneTrustCountryCode = countryCode }
        fun oneTrustRegionCode(regionCode: String) =
            apply { this.oneTrustRegionCode = regionCode }
        fun oneTrustSDKId(oneTrustSDKId: String) =
            apply { this.oneTrustSDKId = oneTrustSDKId }

        fun oneTrustFAdsTCFDataModelFormStrategy(oneTrustFAdsTCFDataModelFormStrategy: FAdsTCFDataModelFormStrategy) =
            apply { this.oneTrustFAdsTCFDataModelFormStrategy = oneTrustFAdsTCFDataModelFormStrategy }

        fun oneTrustFAdsForceEnLocale(oneTrustFAdsForceEnLocale: Boolean) = apply {
            this.oneTrustFAdsForceEnLocale = oneTrustFAdsForceEnLocale
        }

        /**
         * Accepts null, which clears any label set earlier.
         */
        fun xCmpAbTestName(xCmpAbTestName: String?) =
            apply { this.xCmpAbTestName = xCmpAbTestName }

        fun xCmpAbTestGroup(xCmpAbTestGroup: String?) =
            apply { this.xCmpAbTestGroup = xCmpAbTestGroup }

        /**
         * Arguments are passed by position, so their order must follow the constructor's. Swapping
         * two String fields, such as domain and language, would still compile but assign the wrong
         * values.
         */
        fun build(): FAdsTCFDataModel = FAdsTCFDataModel(
            activity,
            isTestModeEnabled,
            oneTrustCdnLocation,
            oneTrustDomain,
            oneTrustLanguage,
            oneTrustCountryCode,
            oneTrustRegionCode,
            oneTrustSDKId,
            oneTrustFAdsTCFDataModelFormStrategy,
            oneTrustFAdsForceEnLocale,
            xCmpAbTestName,
            xCmpAbTestGroup
        )


    }

    /**
     * Prints the activity only by its class's canonical name, and a null activity prints as
     * "activity=null".
     */
    override fun toString(): String {
        return StringBuffer().append("FAdsTCFDataModel(activity=${activity?.javaClass?.canonicalName}, ")
            .append("isTestModeEnabled=$isTestModeEnabled,")
            .append(" oneTrustCdnLocation=$oneTrustCdnLocation, ")
            .append(" oneTrustCountryCode=$oneTrustCountryCode, ")
            .append(" oneTrustRegionCode=$oneTrustRegionCode, ")
            .append(" oneTrustSDKId=$oneTrustSDKId, ")
            .append(" oneTrustFAdsTCFDataModelFormStrategy=$oneTrustFAdsTCFDataModelFormStrategy, ")
            .append(" oneTrustFAdsForceEnLocale=$oneTrustFAdsForceEnLocale, ")
            .append(" oneTrustFAdsForceEnLocale=$oneTrustFAdsForceEnLocale, ")
            .append("oneTrustDomain=$oneTrustDomain, oneTrustLanguage=$oneTrustLanguage)")
            .append("xCmpAbTestName=$xCmpAbTestName, xCmpAbTestGroup=$xCmpAbTestGroup)")
            .toString()
    }
}
