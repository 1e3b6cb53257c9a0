/*
 * Bundles one network's name with its configuration name and its adapter names for each ad format.
 */
package com.almedex.fadskit.sdk.models

data class NetworksDataNames(
    val adapterConfigurationName: String,
    val networkName: String,
    val bannerAdapterName: String,
    val interstitialAdapterName: String,
    val rewardedAdapterName: String
)
