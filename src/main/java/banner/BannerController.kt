package banner

import android.app.Activity
import android.view.View
import com.almedex.applovinmax.banner.data.FAdsBannerExtraWFModel
import com.almedex.applovinmax.banner.data.FAdsBannerManualDelaysModel
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.ValueAction
import waterfall.BannerWaterfall

/**
 * The banner as FAdsManager drives it; each banner variant implements it. The members with bodies
 * are the ones a variant may leave out; the waterfall ones (after sendEvent) matter only to a
 * variant that runs inside an extra waterfall (BannerRegistry), whose adapter picks which to show.
 */
interface BannerController : BannerWaterfall {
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
    fun setContainerVisibility(visibility: Int) {}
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

    override val creativeId: String? get() = null
    override val version: String get() = ""
    override val networkName: String get() = ""
    override val ecpm: Double get() = -1.0
    fun getBannerId(): String = ""
    fun getRevenue(): Double = -1.0
    fun isLoading(): Boolean = false
    fun getBannerView(): View? = null
    fun setStatesListener(listener: BannerStateListener) {}
    fun setAutoRefresh(enabled: Boolean) {}
    fun isTimeToWaitResponseEnabled(): Boolean = false
    fun isTimeToWaitResponseTimerOn(): Boolean = false
    fun startTimerToWaitResponse() {}
    fun checkIfStopped() {}
}

/** Told each time a banner of the extra waterfall loads, fails or is swapped in. */
fun interface BannerStateListener {
    fun onBannerChanged(adapter: Any?)
}
