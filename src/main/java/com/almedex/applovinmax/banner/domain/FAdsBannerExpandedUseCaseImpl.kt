/*
 * Builds analytics events for a banner expanding and collapsing, gated by a feature flag that is
 * read on each call. clickOnView stores the last tap position and time. expanded stamps the
 * expansion time and reports that tap relative to the banner size, plus the delay since the tap.
 * collapsed reports the delay since the last expansion. All values live in mutable fields shared
 * by the three methods, so a tap must be recorded before expanded for coordinates to appear, and
 * expanded must run before collapsed for the duration to appear.
 */
package com.almedex.applovinmax.banner.domain

import android.os.SystemClock

import com.almedex.applovinmax.EventLevel
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.isPositiveValueOrZero
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager

import java.util.HashMap

/**
 * Sentinel meaning "not recorded yet"; isNotDefaultValue checks for it before any stored value is
 * used.
 */
private const val DEFAULT_VALUE = -1L
private const val COEFFICIENT_FOR_COORDINATE = 10_000
private const val FEATURE_TAG = "[FAdsBannerExpandedUseCase]"

class FAdsBannerExpandedUseCaseImpl(
    private val featureFlagProvider: FeatureFlagProvider,
    private val fAdsParams: FAdsParams,
) : FAdsBannerExpandedUseCase {

    /**
     * Set only in expanded; like the click fields below, it is never reset here, so later events
     * reuse the last recorded values.
     */
    private var expandedTime: Long = DEFAULT_VALUE
    private var clickOnViewTime: Long = DEFAULT_VALUE
    private var clickOnViewCoordinateX: Long = DEFAULT_VALUE
    private var clickOnViewCoordinateY: Long = DEFAULT_VALUE

    /**
     * Monotonic clock since boot, so time differences are not affected by wall-clock changes.
     */
    private val currentTime: Long
        get() = SystemClock.elapsedRealtime()


    private fun isFeatureEnabled() =
        featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_EVENT_BANNER_EXPANDED)

    /**
     * When the flag is off nothing is stored, so any earlier tap values stay in place.
     */
    override fun clickOnView(x: Float, y: Float) {
        if (isFeatureEnabled()) {
            clickOnViewCoordinateX = x.toLong()
            clickOnViewCoordinateY = y.toLong()
            clickOnViewTime = currentTime
        }
    }

    override fun collapsed(listener: FAdsApplovinMaxListener?, params: HashMap<String, String>) {
        if (isFeatureEnabled()) {
            // Copies params so the added keys do not change the caller's map.
            val hashMap = HashMap(params).apply {
                put("event", "banner_adCollapsed")
                // Omitted when no expansion has been recorded yet or when the difference is
                // negative.
                prepareTimeForEvent(expandedTime)?.let { lastTime ->
                    put("ms_after_expanded", lastTime.toString())
                }
            }
            listener?.FAdsEvent("ad_sdk_data", hashMap, EventLevel.DEFAULT.level())
        }
    }

    override fun expanded(
        listener: FAdsApplovinMaxListener?,
        params: HashMap<String, String>,
    ) {
        if (isFeatureEnabled()) {
            // Stamped before the map is built, so a collapsed call that follows measures from this
            // moment.
            expandedTime = currentTime
            val hashMap = HashMap(params).apply {
                put("event", "banner_adExpanded")
                try {
                    // Example: a tap at x=540 on a 1080 px wide banner gives 540*10000/1080 =
                    // 5000, the middle. The key is dropped if there was no tap or no positive
                    // width.
                    prepareCoordinateForEvent(
                        coordinate = clickOnViewCoordinateX,
                        sideSize = fAdsParams.getfAdsBannerSize()?.bannerWidthPx
                    )?.let { lastX ->
                        put("lastx", lastX.toString())
                    }
                    prepareCoordinateForEvent(
                        coordinate = clickOnViewCoordinateY,
                        sideSize = fAdsParams.getfAdsBannerSize()?.bannerHeightPx
                    )?.let { lastY ->
                        put("lasty", lastY.toString())
                    }
                    prepareTimeForEvent(clickOnViewTime)?.let { lastTime ->
                        put("ms_from_coordinates", lastTime.toString())
                    }
                } catch (exception: Exception) {
                    LogManager.writeLogs("$FEATURE_TAG expanded error: %s", exception)
                }
            }
            listener?.FAdsEvent("ad_sdk_data", hashMap, EventLevel.DEFAULT.level())
        }
    }

    private fun isNotDefaultValue(vararg values: Long) = values.all { value ->
        value != DEFAULT_VALUE
    }

    private fun prepareTimeForEvent(value: Long): Long? {
        var resultValue: Long? = null
        if (isNotDefaultValue(value)) {
            val finalTime = currentTime - value
            // Only a non-negative elapsed time is returned; for example, a stored 1000 with now at
            // 4500 gives 3500.
            if (finalTime.isPositiveValueOrZero()) {
                resultValue = finalTime
            }
        }
        return resultValue
    }

    // Scales the coordinate relative to the banner side, in 1/10000 units
    private fun prepareCoordinateForEvent(coordinate: Long, sideSize: Int?): Long? {
        var resultValue: Long? = null
        // A zero, negative or missing side is skipped, which also keeps the division from dividing
        // by zero.
        if (isNotDefaultValue(coordinate) && sideSize != null && sideSize > 0) {
            // Integer division truncates; for example, 333*10000/1080 = 3083.
            resultValue = (coordinate * COEFFICIENT_FOR_COORDINATE) / sideSize
        }
        return resultValue
    }
}
