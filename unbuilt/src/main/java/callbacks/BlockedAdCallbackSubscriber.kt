/*
 * Turns AppLovin communicator messages about blocked ad callbacks into "ad_assert" events for an
 * FAdsApplovinMaxListener. onMessageReceived unpacks the message bundle through
 * FAdsBundles.withBundle, reads its string fields and passes them to reportBlockedAd.
 * reportBlockedAd builds a flat string map, adds the mediation tag and forwards the map to the
 * listener. A listener has to be set with setListener before messages arrive, or the events are
 * built and then dropped.
 */
package callbacks

import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsBundles
import com.almedex.applovinmax.FAdsEventParams
import com.almedex.applovinmax.FAdsEventType
import networks.NetworkNameFormatter

/**
 * Принимает сообщения AppLovin о заблокированных колбэках рекламы
 * и передаёт их слушателю как событие "ad_assert"
 */
class BlockedAdCallbackSubscriber : AppLovinCommunicatorSubscriber {

    /**
     * While this is null, reportBlockedAd still builds the map, but the safe call sends nothing.
     */
    private var listener: FAdsApplovinMaxListener? = null

    private fun reportBlockedAd(
        id: String?,
        callbackName: String?,
        creativeId: String?,
        networkName: String?,
        thirdPartyAdPlacementId: String?,
        networkPlacement: String?,
        adFormat: String?,
        maxAdUnitId: String?
    ) {
        // Each key except network gets an empty string when the bundle lacks it, so the listener
        // always receives the same nine keys.
        val data: HashMap<String, String> = HashMap()
        data["type"] = "blocked_ad_callback"
        data["id"] = id ?: ""
        data["callback_name"] = callbackName ?: ""
        data["creative_id"] = creativeId ?: ""
        // The raw network name, which may be null, is left to the formatter instead of defaulting
        // to an empty string.
        data["network"] = NetworkNameFormatter.instance.format(networkName)
        data["third_party_ad_placement_id"] = thirdPartyAdPlacementId ?: ""
        data["network_placement"] = networkPlacement ?: ""
        data["ad_format"] = adFormat ?: ""
        data["max_ad_unit_id"] = maxAdUnitId ?: ""
        FAdsEventParams.addMediationTag(data)
        listener?.FAdsEvent("ad_assert", data, FAdsEventType.DEFAULT.value)
    }

    fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
    }

    override fun getCommunicatorId(): String? = null

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        FAdsBundles.withBundle(message?.messageData) { messageData: Bundle ->
            val callbackName = messageData.getString("callback_name") ?: return@withBundle
            val id = messageData.getString("id")
            val creativeId = messageData.getString("creative_id")
            val networkName = messageData.getString("network_name")
            val thirdPartyAdPlacementId = messageData.getString("third_party_ad_placement_id")
            val networkPlacement = messageData.getString("network_placement")
            val adFormat = messageData.getString("ad_format")
            val maxAdUnitId = messageData.getString("max_ad_unit_id")

            reportBlockedAd(
                id,
                callbackName,
                creativeId,
                networkName,
                thirdPartyAdPlacementId,
                networkPlacement,
                adFormat,
                maxAdUnitId
            )
        }
    }

}
