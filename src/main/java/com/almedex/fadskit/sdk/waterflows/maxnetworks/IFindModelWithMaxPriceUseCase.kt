/*
 * Declares a contract for taking network models from a shared sorted deque and for reporting
 * failure delays through a callback.
 */
package com.almedex.fadskit.sdk.waterflows.maxnetworks

import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import java.util.concurrent.LinkedBlockingDeque

interface IFindModelWithMaxPriceUseCase {
    fun enableStateAllNetworksFailed(callback: ((delayTime: ArrayList<Float>) -> Unit), sortedNetworks: LinkedBlockingDeque<LineItemNetworksModel>)
    /**
     * Nullable return type, so callers must handle getting no model back.
     */
    fun getNextNetworkWithMaxPrice(sortedNetworks: LinkedBlockingDeque<LineItemNetworksModel>): LineItemNetworksModel?
}
