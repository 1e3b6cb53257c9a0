/*
 * A single-method hook that takes an interstitial's revenue as an optional string. It can be
 * written as a lambda.
 */
package com.almedex.applovinmax.usecases

fun interface FAdsInterstitialReportingThresholdUseCase {
    operator fun invoke(revenueFloat: String?)
}
