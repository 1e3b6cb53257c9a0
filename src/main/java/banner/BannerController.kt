package banner

import android.app.Activity
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.ValueAction

/**
 * The banner as FAdsManager drives it; each banner variant implements it. The members with bodies
 * are the ones a variant may leave out.
 */
interface BannerController {
    fun getActivity(): Activity?
    fun setActivity(activity: Activity)
    fun setPlacement(placement: String?)
    fun setCustomData(customData: String?)
    fun setListener(listener: FAdsApplovinMaxListener?)
    fun setEnabled(enabled: Boolean)
    fun load()
    fun destroy()
    fun pause()
    fun setShown(shown: Boolean)
    fun isPaused(): Boolean
    fun isNeedOnScreen(): Boolean
    fun setCustomPause(pause: Boolean)
    fun setBannerVisibility(visibility: Int)
    fun setContainerVisibility(visibility: Int)
    fun isAdaptive(): Boolean
    fun isLoaded(): Boolean = false
    fun isReadyToSwap(): Boolean = false
    fun isBannerShowing(): Boolean = false
    fun swapBanners() {}
    fun applySize() {}
    fun isAdUnitChanged(adUnit: String?): Boolean

    /** Null when the variant keeps no extra waterfall, so callers tell it apart from false. */
    fun isBannerExtraChanged(models: List<FAdsBannerExtraWFModel>?): Boolean? = null
    fun getManualDelaysModel(): FAdsBannerManualDelaysModel?

    /** The callback gets a Boolean: whether the current network's clicks are to be blocked. */
    fun observeClickBlocking(callback: ValueAction?): Boolean

    /** The callback gets the network name of each displayed ad. */
    fun observeBlockedNetwork(callback: ValueAction?): String
    fun enableClickProtection() {}
    fun disableClickProtection() {}
    fun sendEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String)
}
