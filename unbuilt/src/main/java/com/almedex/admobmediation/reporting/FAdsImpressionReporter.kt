/*
 * Contract for taking one impression's revenue string together with its impression data map.
 */
package com.almedex.admobmediation.reporting

internal interface FAdsImpressionReporter {

    fun reportImpression(revenue: String?, impressionData: HashMap<String, String>)
}
