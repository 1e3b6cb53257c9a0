/*
 * Holds the settings for TCF consent, such as the host Activity, test mode, A/B test name and
 * group, store and OneTrust strings. A mutable Builder gathers them through chained setters and
 * build copies them into a model with read-only properties.
 */
package com.lanbezo.fadscontroler.tcfconsent.data

import android.app.Activity

/**
 * Only activity, xCmpAbTestName, xCmpAbTestGroup and store lack defaults, so direct construction
 * must name them even when they are null.
 */
data class FAdsTCFDataModel(
    val activity: Activity?,
    val isTestModeEnabled: Boolean = false,
    val xCmpAbTestName: String?,
    val xCmpAbTestGroup: String?,
    val store: String?,
    val oneTrustCdnLocation: String = "",
    val oneTrustDomain: String = "",
    val oneTrustLanguage: String = ""
) {
    /**
     * Every parameter has a default, so Builder() starts from null, false and empty strings.
     */
    data class Builder(
        var activity: Activity? = null,
        var isTestModeEnabled: Boolean = false,
        var xCmpAbTestName: String? = null,
        var xCmpAbTestGroup: String? = null,
        var store: String? = null,
        var oneTrustCdnLocation: String = "",
        var oneTrustDomain: String = "",
        var oneTrustLanguage: String = "",
    ) {
        /**
         * Takes a non-null Activity, so a built model has a null activity only if this is skipped
         * or null is passed to the Builder constructor.
         */
        fun activity(activity: Activity) = apply { this.activity = activity }

        fun setUpIsTestModeEnabled(isTestModeEnabled: Boolean) =
            apply { this.isTestModeEnabled = isTestModeEnabled }

        fun xCmpAbTestName(xCmpAbTestName: String?) =
            apply { this.xCmpAbTestName = xCmpAbTestName }

        fun xCmpAbTestGroup(xCmpAbTestGroup: String?) =
            apply { this.xCmpAbTestGroup = xCmpAbTestGroup }

        fun store(store: String?) = apply { this.store = store }

        fun oneTrustCdnLocation(cdnLocation: String) = apply { this.oneTrustCdnLocation = cdnLocation }

        fun oneTrustDomain(domain: String) = apply { this.oneTrustDomain = domain }

        fun oneTrustLanguage(language: String) = apply { this.oneTrustLanguage = language }
        /**
         * Copies the current values, so later setter calls on this Builder leave models already
         * built unchanged.
         */
        fun build() = FAdsTCFDataModel(activity,
            isTestModeEnabled,
            xCmpAbTestName,
            xCmpAbTestGroup,
            store,
            oneTrustCdnLocation,
            oneTrustDomain,
            oneTrustLanguage)
    }

    /**
     * Prints the Activity only as its canonical class name, which is null when there is no
     * Activity or its class is anonymous or local.
     */
    override fun toString(): String {
        val builerString = StringBuffer()
        return builerString.append("FAdsTCFDataModel(activity=${activity?.javaClass?.canonicalName}, ")
            .append("isTestModeEnabled=$isTestModeEnabled,")
            .append("xCmpAbTestName=$xCmpAbTestName, xCmpAbTestGroup=$xCmpAbTestGroup,")
            .append("store=$store, oneTrustCdnLocation=$oneTrustCdnLocation, ")
            .append("oneTrustDomain=$oneTrustDomain, oneTrustLanguage=$oneTrustLanguage)").toString()
    }
}
