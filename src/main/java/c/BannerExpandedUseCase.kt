/*
 * Sends banner expand and collapse analytics events as "ad_sdk_data" through the listener, but
 * only while IS_EVENT_BANNER_EXPANDED is on; the flag is read again on every call. `onSizeChanged`
 * records the last coordinates and when they arrived. `onLoadFailure` stamps `expandedTime` and
 * reports "banner_adExpanded" with scaled coordinates and the time since those coordinates.
 * `onLoadSuccess` reports "banner_adCollapsed" with the time since the last expansion. The four
 * fields are shared between these callbacks, and -1 marks a value not yet recorded.
 */
package c

import android.os.SystemClock
import com.almedex.applovinmax.isNonNegativeLong
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsEventPriority
import com.lanbezo.applovinmax.FAdsParams
import features.Feature
import features.FeatureChecker
import logging.Logger

internal class BannerExpandedUseCase(
    private val featureFlagProvider: FeatureChecker,
    private val fAdsParams: FAdsParams,
) : FAdsBannerListener {

    private var touchX = -1L
    private var touchY = -1L
    private var touchTime = -1L
    private var expandedTime = -1L

    override fun onLoadSuccess(listener: FAdsApplovinMaxListener?, params: HashMap<String, Any>) {
        if (eventBannerExpandedFlag) {
            // Every incoming parameter value is turned into a string before the event keys are
            // added.
            val extParams = HashMap(params.mapValues { "${it.value}" }).apply {
                this["event"] = "banner_adCollapsed"
                // This is left out when no expansion has been stamped yet or when the time
                // difference is rejected.
                elapsedSince(expandedTime)?.let { this["ms_after_expanded"] = it.toString() }
            }
            listener?.FAdsEvent(
                "ad_sdk_data",
                extParams,
                FAdsEventPriority.DEFAULT.value
            )
        }
    }

    override fun onLoadFailure(listener: FAdsApplovinMaxListener?, params: HashMap<String, Any>) {
        if (eventBannerExpandedFlag) {
            // The stamp is taken before the event is built, so a later `onLoadSuccess` measures
            // from this moment.
            expandedTime = now()

            val extParams = HashMap(params.mapValues { "${it.value}" }).apply {
                this["event"] = "banner_adExpanded"
                // A failure here is only logged, and the event is still sent with whatever keys
                // were already added.
                try {
                    scaledPosition(touchX, fAdsParams.fAdsBannerSize?.width)?.let {
                        this["lastx"] = it.toString()
                    }
                    scaledPosition(touchY, fAdsParams.fAdsBannerSize?.height)?.let {
                        this["lasty"] = it.toString()
                    }
                    elapsedSince(touchTime)?.let {
                        this["ms_from_coordinates"] = it.toString()
                    }
                } catch (e: Exception) {
                    Logger.printLog("[FAdsBannerExpandedUseCase] expanded error: %s", e)
                }
            }

            listener?.FAdsEvent(
                "ad_sdk_data",
                extParams,
                FAdsEventPriority.DEFAULT.value
            )
        }
    }

    /**
     * `elapsedRealtime` counts from boot and is unaffected by wall-clock changes, so differences
     * between two readings stay meaningful.
     */
    private fun now(): Long = SystemClock.elapsedRealtime()

    private fun elapsedSince(time: Long): Long? {
        if (allSet(time)) {
            val diff = now() - time
            if (diff.isNonNegativeLong()) {
                return diff
            }
        }
        return null
    }

    // Position relative to the given size, in units of 1/10000
    private fun scaledPosition(value: Long, size: Int?): Long? {
        if (!allSet(value) || size == null || size <= 0) return null
        // Integer math truncates the result. For example, x=540 with width 1080 gives 5400000/1080
        // = 5000.
        return value * 10000 / size
    }

    /**
     * This returns false if any value is -1, and true when called with no values.
     */
    private fun allSet(vararg values: Long): Boolean {
        var result = true
        for (value in values) {
            if (value == -1L) result = false
        }
        return result
    }

    private val eventBannerExpandedFlag: Boolean
        get() = featureFlagProvider.isEnabled(Feature.IS_EVENT_BANNER_EXPANDED)

    override fun onSizeChanged(x: Float, y: Float) {
        if (eventBannerExpandedFlag) {
            // `toLong` drops the fraction, so 12.9 is stored as 12.
            touchX = x.toLong()
            touchY = y.toLong()
            touchTime = now()
        }
    }
}
