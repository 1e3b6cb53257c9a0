/*
 * Sends a banner click event that carries the click position and the last known network. When
 * IS_BANNER_VIEW_CLICK_HANDLER is on, onMessage records the network, and onSizeChanged treats its
 * x and y as the click point. The flag is read again on every call, so a flag change takes effect
 * right away.
 */
package usecase

import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsConfigUtils
import com.lanbezo.applovinmax.FAdsEventPriority
import com.lanbezo.applovinmax.FAdsParams
import features.Feature
import features.FeatureChecker
import logging.Logger

/**
 * Handle View click for Banner,
 * we need this view click handler for defining the banner click position and send this position as an event
 */
internal class FAdsBannerClickHandlerUseCaseImpl(
    private val listener: FAdsApplovinMaxListener?,
    private val featureFlagProvider: FeatureChecker,
    private val fAdsParams: FAdsParams
) : FAdsBannerClickHandlerUseCase {

    /**
     * Stays "unknown" until onMessage runs while the handler is enabled.
     */
    private var network: String = "unknown"

    override fun onSizeChanged(x: Float, y: Float) {
        if (isClickHandlerEnabled) {
            sendClickEvent(x.toLong(), y.toLong())
        }
    }

    override fun onMessage(network: String) {
        if (isClickHandlerEnabled) {
            this.network = network
        }
    }

    /**
     * Positions are scaled to 0–10000 of the banner size: x=160 on a 320-wide banner gives
     * posx=5000. A null or zero size leaves that key out. The event is still sent with network and
     * mediation even if both positions are missing or computing them throws.
     */
    private fun sendClickEvent(x: Long, y: Long) {
        val params = HashMap<String, String>()
        params["network"] = network
        FAdsConfigUtils.putMediation(params)
        try {
            if (areValidPositions(x)) {
                val width = fAdsParams.getFAdsBannerSize()?.width ?: 0
                if (width > 0) {
                    val posx: Long = 10000L * x / width
                    params["posx"] = posx.toString()
                }
            }
            if (areValidPositions(y)) {
                val height = fAdsParams.getFAdsBannerSize()?.height ?: 0
                if (height > 0) {
                    val posy = 10000L * y / height
                    params["posy"] = posy.toString()
                }
            }
        } catch (e: Exception) {
            Logger.printLog("FAdsBannerClickHandlerUseCase, sendEvent error: %s ", e)
        }
        listener?.FAdsEventImmediately("ad_banner_viewclick", params, FAdsEventPriority.DEFAULT.value)
    }

    private val isClickHandlerEnabled: Boolean
        get() = featureFlagProvider.isEnabled(Feature.IS_BANNER_VIEW_CLICK_HANDLER)


    // -1 marks an unknown position
    private fun areValidPositions(vararg value: Long): Boolean =
        value.all { i -> i != -1L }
}
