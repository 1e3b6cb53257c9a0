/*
 * Reports banner expand and collapse analytics events, but only while the IS_EVENT_BANNER_EXPANDED
 * flag is enabled. saveCoordinates stores the latest touch and its time. onExpanded turns those
 * into size-relative positions and an age, and stamps the expand time. onCollapsed reports how
 * long ago that stamp was taken. All timing uses SystemClock.elapsedRealtime, and the stored
 * fields are never reset, so later events reuse the last recorded values.
 */
package banner

import android.os.SystemClock
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsEventType
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.isNonNegativeLong
import featureflags.FeatureFlag
import featureflags.FeatureFlagProvider

internal class FAdsBannerExpandedUseCase(
    private val featureFlags: FeatureFlagProvider,
    private val adsParams: FAdsParams
) : BannerExpandedUseCase {

    // -1 marks a value that has not been recorded yet
    private var lastX = -1L

    private var lastY = -1L

    /**
     * Time of the last saveCoordinates call, read by onExpanded.
     */
    private var coordinatesTime = -1L

    /**
     * Set by onExpanded and read by onCollapsed.
     */
    private var expandedTime = -1L

    private fun elapsedRealtime(): Long {
        return SystemClock.elapsedRealtime()
    }

    private fun elapsedSince(startTime: Long): Long? {
        if (!allSet(startTime)) return null
        val timeSince = elapsedRealtime() - startTime
        // A negative difference is dropped rather than reported.
        return if (timeSince.isNonNegativeLong()) timeSince else null
    }

    // Scales a coordinate to the 0..10000 range of the given size
    private fun computeRatio(x: Long, width: Int?): Long? {
        if (!allSet(x) || width == null || width <= 0) return null
        // Integer math: x 540 on width 1080 gives 5000.
        return 10_000.times(x).div(width)
    }

    private fun allSet(vararg keys: Long): Boolean {
        return keys.all { key -> key != -1L }
    }

    private fun isExpanded() = featureFlags.isEnabled(FeatureFlag.IS_EVENT_BANNER_EXPANDED)

    override fun saveCoordinates(x: Float, y: Float) {
        if (!isExpanded()) return
        // toLong drops fractional pixels.
        lastX = x.toLong()
        lastY = y.toLong()
        coordinatesTime = elapsedRealtime()
    }

    //on ad expanded
    override fun onExpanded(adsListener: FAdsApplovinMaxListener?, params: HashMap<String, String> ){
        if (!isExpanded()) return
        expandedTime = elapsedRealtime()
        // Works on a copy, so the caller's map is left unchanged.
        val currentParams = HashMap(params)
        val eventBannerExpanded: String = "banner_adExpanded"
        currentParams["event"] = eventBannerExpanded

        // Errors from the callback size lookups are only logged; the event is still sent with
        // whatever keys were added before the failure.
        try {
            computeRatio(lastX, adsParams.callback?.width())?.let { currentParams["lastx"] = it.toString() }
            computeRatio(lastY, adsParams.callback?.height())?.let { currentParams["lasty"] = it.toString() }
            elapsedSince(coordinatesTime)?.let { currentParams["ms_from_coordinates"] = it.toString() }
        } catch (e: Exception) {
            FAdsLogger.instance.log("[FAdsBannerExpandedUseCase] expanded error: %s", e)
        }

        adsListener?.FAdsEvent("ad_sdk_data", currentParams, FAdsEventType.DEFAULT.value)
    }

    //onAdCollapsed
    override fun onCollapsed(adsListener: FAdsApplovinMaxListener?, params: HashMap<String, String> ){
        if (!isExpanded()) return
        val currentParams = HashMap(params)
        val eventBannerCollapsed: String = "banner_adCollapsed"
        currentParams["event"] = eventBannerCollapsed

        // Without an earlier onExpanded the duration key is simply left out.
        elapsedSince(expandedTime)?.let { currentParams["ms_after_expanded"] = it.toString() }
        adsListener?.FAdsEvent("ad_sdk_data", currentParams, FAdsEventType.DEFAULT.value)
    }
}

/**
 * Lets the short name FAdsLogger resolve without an import.
 */
private typealias FAdsLogger = logging.FAdsLogger
