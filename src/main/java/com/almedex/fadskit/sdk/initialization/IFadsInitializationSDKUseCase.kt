/*
 * Declares a contract for starting ad network SDKs, either from one line-item model with an
 * activity or from settings and per-format models with a context. Both start methods report
 * through the same two listener types. The contract also covers querying adapter state and bid
 * tokens. Only signatures are given here, so any order of calls comes from implementations.
 */
package com.almedex.fadskit.sdk.initialization

import android.content.Context

import com.almedex.fadskit.sdk.baseadapters.FadsAdapterConfigSdkInitializationListener
import com.almedex.fadskit.sdk.baseadapters.FadsOnNetworkInitializationFinishedListener
import com.almedex.fadskit.sdk.common.system.ObjectActivity
import com.almedex.fadskit.sdk.models.BannerModel
import com.almedex.fadskit.sdk.models.FadsSettings
import com.almedex.fadskit.sdk.models.InterstitialModel
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import com.almedex.fadskit.sdk.models.RewardedModel

interface IFadsInitializationSDKUseCase {

    /**
     * The result is nullable, so callers must handle getting no token.
     */
    fun getBidTokenFromAdapter(context: ObjectActivity?, name: String): String?

    fun initializeSDKbyNetworksType(activity: ObjectActivity, modelLineItem: LineItemNetworksModel?, adapterConfigSdkInitializationListener: FadsAdapterConfigSdkInitializationListener, networkFinishedListener: FadsOnNetworkInitializationFinishedListener)

    /**
     * Settings and every format model may be null, so implementations must accept missing pieces
     * of config.
     */
    fun initializeSDKsByNetworkTypeFromConfig(context: Context, fadsSettings: FadsSettings?,
                                              bannerModel: BannerModel?, interstitialModel: InterstitialModel?,
                                              rewardedModel: RewardedModel?, listenerAdapterConfig: FadsAdapterConfigSdkInitializationListener,
                                              networkFinishedListener: FadsOnNetworkInitializationFinishedListener)

    fun isAdapterWasInvokedForInit(key: String): Boolean

    /**
     * Accepts null settings, so callers can query before any config is loaded.
     */
    fun isInitializeSDKsEmpty(fadsSettings: FadsSettings?): Boolean
}
