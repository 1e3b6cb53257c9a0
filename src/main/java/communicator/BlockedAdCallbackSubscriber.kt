/*
 * Turns blocked-ad messages from the AppLovin communicator into "ad_assert" events for a listener.
 * onMessageReceived reads string fields from the message's Bundle and hands them to
 * reportBlockedAd. reportBlockedAd builds a flat string map, passes it through
 * FAdsConfigUtils.putMediation, and forwards it at default priority. The listener is kept in one
 * mutable field, so setListener must run before messages arrive or their events are lost.
 */
package communicator

import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.mappers.NetworkParamValueMapper
import com.lanbezo.applovinmax.FAdsConfigUtils
import com.lanbezo.applovinmax.FAdsEventPriority
import java.util.HashMap

class BlockedAdCallbackSubscriber() : AppLovinCommunicatorSubscriber {

    private var listener: FAdsApplovinMaxListener? = null

    fun setListener(listener: FAdsApplovinMaxListener?) { this.listener = listener }

    /**
     * Can also be called directly. Null arguments become empty strings, so every key is always
     * present; the network value is taken wholly from NetworkParamValueMapper.
     */
    fun reportBlockedAd(id: String?, callbackName: String?, creativeId: String?, networkName: String?, thirdPartyAdPlacementId: String?, networkPlacement: String?, adFormat: String?, maxAdUnitId: String?) {
        val map = HashMap<String, String>()
        map["type"] = "blocked_ad_callback"
        map["id"] = id ?: ""
        map["callback_name"] = callbackName ?: ""
        map["creative_id"] = creativeId ?: ""
        map["network"] = NetworkParamValueMapper.remapNetworkParamValue(networkName)
        map["third_party_ad_placement_id"] = thirdPartyAdPlacementId ?: ""
        map["network_placement"] = networkPlacement ?: ""
        map["ad_format"] = adFormat ?: ""
        map["max_ad_unit_id"] = maxAdUnitId ?: ""

        FAdsConfigUtils.putMediation(map)

        // With no listener set, the map is built and then dropped without any error.
        this.listener?.FAdsEvent("ad_assert", map, FAdsEventPriority.DEFAULT.value)
    }

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        // A message with no data Bundle or no callback_name is ignored; any other missing field is
        // passed on as null. The Bundle key network_name becomes the event key network.
        message?.messageData?.let { messageData: Bundle ->
            messageData.getString("callback_name")?.let { callbackName ->
                this.reportBlockedAd(
                    messageData.getString("id"),
                    callbackName,
                    messageData.getString("creative_id"),
                    messageData.getString("network_name"),
                    messageData.getString("third_party_ad_placement_id"),
                    messageData.getString("network_placement"),
                    messageData.getString("ad_format"),
                    messageData.getString("max_ad_unit_id")
                )
            }
        }
    }

    override fun getCommunicatorId(): String? { return null }
}
