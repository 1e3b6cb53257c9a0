/*
 * Reacts to an interstitial's revenue, given as a string that may be null.
 */
package com.almedex.admobmediation.usecases

interface FAdsInterstitialReportingThresholdUseCase {
    operator fun invoke(revenue: String?)
}
