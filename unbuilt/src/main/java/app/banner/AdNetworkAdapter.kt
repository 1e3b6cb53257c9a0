/*
 * Declares what an ad network adapter offers: loading, showing, hiding and destroying ads,
 * lifecycle hooks, placement and refresh settings, and revenue data. Every adapter must implement
 * the members that have no body. The rest have defaults, so an adapter overrides only what it
 * supports.
 */
package app.banner

import adview.AdViewHolder
import android.app.Activity
import android.view.View
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.ValueAction
import events.AdEventListener

interface AdNetworkAdapter {

    fun load2()
    fun show()
    fun getActivity(): Activity
    fun attachActivity(activity: Activity)
    fun setListener(listener: FAdsApplovinMaxListener)

    /**
     * Optional members like these default to false or to an empty body, so callers get a harmless
     * answer from adapters that leave them out.
     */
    fun isShowing(): Boolean = false
    fun onResume() {}
    fun refresh() {}
    fun getAdContainer(): View? = null
    fun onStart() {}
    fun onStop() {}

    fun hide()
    fun destroy()
    fun loadAd(sdkKey: String)
    fun isAdAvailable(key: ValueAction): Boolean
    fun getAdUnitId(key: ValueAction): String
    fun canShowAd(key: ValueAction?): Boolean = false
    fun isLoaded(): Boolean = false
    fun isInitialized(): Boolean
    fun isDestroyed(): Boolean = false
    fun setPaused(paused: Boolean)
    fun reset() {}

    /**
     * The default of -1.0, here and in getEcpm, is below any real amount, so it cannot be mistaken
     * for 0.0.
     */
    fun getRevenue(): Double = -1.0
    fun isClicked(): Boolean = false
    fun getNetworkName(): String = ""
    fun getEcpm(): Double = -1.0

    fun isReady(): Boolean
    fun loadAdWithKeys(adUnitId: String, containerKey: String, retryKey: String)
    fun isEnabled(): Boolean
    fun setEventListener(listener: AdEventListener) {}
    /**
     * The null default gives a third answer beside true and false for adapters that do not
     * override this.
     */
    fun filterPlacements(placements: List<*>?): Boolean? = null

    fun setRefreshInterval(interval: Int)
    fun setAutoRefresh(enabled: Boolean)
    fun containsPlacement(id: String):Boolean
    fun getPlacementName():String = ""
    fun setPlacementId(id:String)

    fun isBidding() : Boolean = false


    fun getAdView() : AdViewHolder
    fun getCreativeKey(metaData: ValueAction?): String  = ""


    fun setMuted(mute: Boolean): Unit  {}
    fun pause(): Unit {}
    fun resume(): Unit {}


    fun isLoading(): Boolean = false
    fun setVisible(visible: Boolean)
    fun setTimeout(timeout: Int) = Unit

    fun getVersion():String = ""
    fun getCreativeId(): String? = null


    fun setTestMode(enabled: Boolean) = Unit
}
