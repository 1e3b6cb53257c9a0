/*
 * Wraps one LineItemNetworksModel, built from its defaults when none is passed.
 */
package com.almedex.fadskit.sdk.models

data class InitializeSdkModel(
    val lineItemNetworksModel: LineItemNetworksModel = LineItemNetworksModel()
)
