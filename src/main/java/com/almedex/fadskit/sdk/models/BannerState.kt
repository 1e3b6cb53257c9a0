/*
 * Describes one banner load result; its line-item reference is read and replaced only under the
 * instance lock.
 */
package com.almedex.fadskit.sdk.models

import android.view.View
import com.almedex.fadskit.sdk.logs.LogMessages

data class BannerState(
    val view: View? = null,
    val error: LogMessages? = null,
    val loadingState: LoadingState = LoadingState.NONE,
    val biddingDataModel: BiddingDataModel? = null,
    val networkName: String = "",
    val liidNetworkId: Int = -1,
    val creativeId: String? = null,
    private var networkModelLineItem: LineItemNetworksModel? = null,
    val realRevenueFromNetwork: String? = null
) {
    @Synchronized
    fun readNetworkModel() = networkModelLineItem

    @Synchronized
    fun setUpNetworksModel(modelLineItem: LineItemNetworksModel?) {
        this.networkModelLineItem = modelLineItem
    }
}
