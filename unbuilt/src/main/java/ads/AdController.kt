/*
 * Declares the contract for one ad controller: setters for configuration, queries for state,
 * lifecycle calls such as pause, resume and destroy, and a hook for a listener. Members with a
 * default body return false, null or -1.0, or do nothing, so an implementation overrides only what
 * it supports; members without a body must be implemented.
 */
package ads

import android.app.Activity
import android.view.View
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.SingleArgCallback
import listeners.AdStateListener
import model.AdInfo
import model.AdItem

interface AdController {
    fun getAdUnitId(): String = ""

    fun prepare() {}

    fun attachActivity(activity: Activity)

    fun setIndex(index: Int)

    fun setApplovinListener(listener: FAdsApplovinMaxListener?)

    fun setAdUnitId(value: String?)

    fun setPlacement(value: String?)

    fun getPlacement(): String? = null

    fun setTimeout(value: Int)

    fun setDebug(enabled: Boolean)

    fun setAutoLoad(enabled: Boolean)

    fun getStatus(): String = ""

    fun isReady(): Boolean = false

    fun isLoading(): Boolean

    fun isShowing(): Boolean = false

    fun evaluateFlag(listener: SingleArgCallback<Boolean>?): Boolean

    fun evaluateRewards(items: List<AdItem>?): Boolean? = null

    fun resolveString(listener: SingleArgCallback<String?>?): String

    /**
     * Returns -1.0 unless overridden, and getEcpm has the same default, so a caller cannot tell
     * this default from a real value of -1.0.
     */
    fun getRevenue(): Double = -1.0

    fun isClicked(): Boolean

    fun clear()

    fun hide() {}

    fun hasRewarded(): Boolean

    fun hasPlacement(value: String?): Boolean

    fun isPaused(): Boolean = false

    fun pause()

    fun resume()

    fun isLoadingState(): Boolean = false

    fun isExpired(): Boolean = false

    fun logEvent(reference: String, event: String, placement: String)

    fun getAdView(): View? = null

    fun getAdInfo(): AdInfo?

    fun setVisible(visible: Boolean)

    fun getEcpm(): Double = -1.0

    fun destroy() {}

    fun isLoaded(): Boolean = false

    fun setMuted(muted: Boolean) {}

    fun pauseAd() {}

    fun resumeAd() {}

    /**
     * The default body drops the listener, so no state callbacks arrive unless an implementation
     * overrides this.
     */
    fun setAdListener(listener: AdStateListener<AdController>) {}

    fun getActivity(): Activity?
}
