/*
 * Holds the activity, test-mode flag, xCmp A/B test name and group, and store for consent
 * handling. Instances are usually made through the nested fluent Builder, whose setters each
 * return the same builder.
 */
package com.lanbezo.tcf

import android.app.Activity

data class TCFDataModel(
    val activity: Activity?,
    val isTestModeEnabled: Boolean = false,
    val xCmpAbTestName: String?,
    val xCmpAbTestGroup: String?,
    val store: String?
) {
    /**
     * Prints only the activity's canonical class name, not the Activity itself; it shows null when
     * the activity is null or its class has no canonical name.
     */
    override fun toString(): String {
        val buffer = StringBuffer()
        buffer.append("TCFDataModel(activity=${activity?.javaClass?.canonicalName}, ")
            .append("isTestModeEnabled=$isTestModeEnabled,")
            .append("xCmpAbTestName=$xCmpAbTestName, xCmpAbTestGroup=$xCmpAbTestGroup,")
            .append("store=$store)")
        return buffer.toString()
    }

    data class Builder(
        var activity: Activity? = null,
        var isTestModeEnabled: Boolean = false,
        var xCmpAbTestName: String? = null,
        var xCmpAbTestGroup: String? = null,
        var store: String? = null
    ) {
        /**
         * Unlike the other setters, this one takes a non-null value; if it is never called, build
         * passes a null activity.
         */
        fun activity(activity: Activity) = apply { this.activity = activity }
        fun setUpIsTestModeEnabled(isTestModeEnabled: Boolean) =
            apply { this.isTestModeEnabled = isTestModeEnabled }

        fun xCmpAbTestName(xCmpAbTestName: String?) =
            apply { this.xCmpAbTestName = xCmpAbTestName }

        fun xCmpAbTestGroup(xCmpAbTestGroup: String?) =
            apply { this.xCmpAbTestGroup = xCmpAbTestGroup }

        fun store(store: String?) = apply { this.store = store }

        /**
         * Copies the current field values into a new model; the builder stays mutable and can be
         * reused after build.
         */
        fun build() = TCFDataModel(
            activity = activity,
            isTestModeEnabled = isTestModeEnabled,
            xCmpAbTestName = xCmpAbTestName,
            xCmpAbTestGroup = xCmpAbTestGroup,
            store = store
        )
    }

}
