/*
 * Listens for AppLovin communicator messages and turns each one whose data has a callback_name
 * into an ad_assert event for the listener. The message's string fields go into a flat map tagged
 * blocked_ad_callback, get mediation version data added, and are then sent. Messages whose data
 * has no callback_name produce no event.
 */
package com.almedex.applovinmax.networks.applovin

import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.almedex.applovinmax.EventLevel
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsUtils
import com.almedex.applovinmax.mappers.NetworkParamValueMapper
import com.almedex.applovinmax.safeLet

class FAdsAppLovinCommunicatorSubscriber : AppLovinCommunicatorSubscriber {
    /**
     * Receives the events. While it is null, sendAdAssertEvent still builds the map but delivers
     * nothing, so it must be set before messages arrive.
     */
    var listener: FAdsApplovinMaxListener? = null

    override fun getCommunicatorId(): String? {
        return null
    }

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        safeLet(message?.messageData) { message ->
            message.getString("callback_name")?.let { callbackName ->
                val id: String? = message.getString("id")
                val creativeId: String? = message.getString("creative_id")
                val network: String? = message.getString("network_name")
                val thirdPartyAdPlacementId: String? = message.getString("third_party_ad_placement_id")
                val networkPlacement: String? = message.getString("network_placement")
                val adFormat: String? = message.getString("ad_format")
                val maxAdUnitId: String? = message.getString("max_ad_unit_id")

                sendAdAssertEvent(
                    id,
                    callbackName,
                    creativeId,
                    network,
                    thirdPartyAdPlacementId,
                    networkPlacement,
                    adFormat,
                    maxAdUnitId
                )
            }
        }
    }

    private fun sendAdAssertEvent(
        id: String?,
        callbackName: String?,
        creativeId: String?,
        network: String?,
        thirdPartyAdPlacementId: String?,
        networkPlacement: String?,
        adFormat: String?,
        maxAdUnitId: String?
    ) {
        // Missing fields become empty strings, so every key is always present in the map. The
        // network name is the exception: it goes to NetworkParamValueMapper still nullable.
        val params = HashMap<String, String>().apply {
            put("type", "blocked_ad_callback")
            put("id", id ?: "")
            put("callback_name", callbackName ?: "")
            put("creative_id", creativeId ?: "")
            put("network", NetworkParamValueMapper.remapNetworkParamValue(network))
            put("third_party_ad_placement_id", thirdPartyAdPlacementId ?: "")
            put("network_placement", networkPlacement ?: "")
            put("ad_format", adFormat ?: "")
            put("max_ad_unit_id", maxAdUnitId ?: "")
        }
        // Gets the map before the listener does, so anything it adds becomes part of the event.
        FAdsUtils.setMediationVersionV3(params)
        listener?.FAdsEvent("ad_assert", params, EventLevel.DEFAULT.level())
    }
}
