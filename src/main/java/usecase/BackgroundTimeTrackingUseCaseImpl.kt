/*
 * Measures how long after an ad event onResume arrives, and reports it with the last touch
 * position as an ad_sdk_data event to the listener. trackEvent stamps the background time and
 * keeps a copy of the event data. onPause stamps the click time, and onTouch stamps the touch time
 * and position. onResume sends the report once both the click and background stamps exist, then
 * clears the stamps. Every entry point does nothing while the IS_CLICK_RESUME_TIME_HANDLER flag is
 * off.
 */
package usecase

import android.os.SystemClock
import com.lanbezo.applovinmax.FAdsEventPriority
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import features.Feature
import features.FeatureChecker
import logging.Logger

internal class BackgroundTimeTrackingUseCaseImpl(
    private val listener: FAdsApplovinMaxListener?,
    private val featureFlags: FeatureChecker,
    private val params: FAdsParams,
) : BackgroundTimeTrackingUseCase, FAdsBackgroundTimeTracking {

    /**
     * All timestamps are SystemClock.elapsedRealtime milliseconds, and NO_VALUE marks a field as
     * unset.
     */
    private var backgroundTime: Long = NO_VALUE
    private var coordinatesTime: Long = NO_VALUE
    private var coordinateX: Long = NO_VALUE
    private var coordinateY: Long = NO_VALUE
    private var clickTime: Long = NO_VALUE
    private var resumeTime: Long = NO_VALUE
    private var eventName: String? = null
    /**
     * Held as a copy, so the keys that sendEvent adds never touch the caller's map.
     */
    private var eventParams: HashMap<Any?, Any?>? = null

    override fun start() {
        if (isTrackingEnabled()) {
            clickTime = elapsedRealtime()
        }
    }

    override fun stop() {
        if (isTrackingEnabled()) {
            // If this runs less than 100 ms after trackEvent, nothing is sent or cleared, so a
            // later resume can still report. With no background stamp (-1), the difference is
            // elapsedRealtime + 1, which passes.
            if (isMinimumTimeElapsed()) {
                if (allValuesSet(clickTime, backgroundTime)) {
                    resumeTime = elapsedRealtime()
                    val timeFromBackground: Long = resumeTime - backgroundTime
                    val timeFromCoordinates: Long =
                        if (allValuesSet(coordinatesTime)) resumeTime - coordinatesTime else NO_VALUE
                    sendEvent(
                        eventName = eventName,
                        adInfo = eventParams,
                        timeFromBackground = timeFromBackground,
                        timeFromCoordinates = timeFromCoordinates,
                        x = coordinateX,
                        y = coordinateY
                    )
                }
                // The event name and params are not cleared, but nothing is sent again until
                // trackEvent sets a new background time.
                resetState()
            }
        }
    }

    override fun resize(x: Float, y: Float) {
        if (isTrackingEnabled()) {
            coordinatesTime = elapsedRealtime()
            coordinateX = x.toLong()
            coordinateY = y.toLong()
        }
    }

    override fun trackEvent(name: String, adInfo: Map<Any?, Any?>) {
        if (isTrackingEnabled()) {
            backgroundTime = elapsedRealtime()
            eventName = name
            eventParams = HashMap(adInfo)
        }
    }

    override fun onTrackingStart(event: String, params: Map<String, String>) = trackEvent(event, params.toMap())

    override fun onTouch(realX: Float, realY: Float) = resize(realX, realY)

    override fun onPause() = start()

    override fun onResume() = stop()

    private fun isTrackingEnabled(): Boolean {
        return featureFlags.isEnabled(Feature.IS_CLICK_RESUME_TIME_HANDLER)
    }

    private fun allValuesSet(vararg values: Long): Boolean {
        return values.all { it != NO_VALUE }
    }

    private fun isMinimumTimeElapsed(): Boolean {
        return elapsedRealtime() - backgroundTime >= 100L
    }

    private fun resetState() {
        backgroundTime = NO_VALUE
        coordinatesTime = NO_VALUE
        coordinateX = NO_VALUE
        coordinateY = NO_VALUE
        clickTime = NO_VALUE
    }

    private fun elapsedRealtime(): Long {
        return SystemClock.elapsedRealtime()
    }

    private fun sendEvent(
        eventName: String?,
        adInfo: HashMap<Any?, Any?>?,
        timeFromBackground: Long,
        timeFromCoordinates: Long,
        x: Long,
        y: Long,
    ) {
        if (eventName == null || adInfo == null) {
            return
        }
        // This writes into the stored map itself, so a second send from the same trackEvent would
        // see these keys already present.
        adInfo["event"] = "time_$eventName"
        adInfo["ms_from_background"] = timeFromBackground.toString()
        if (allValuesSet(timeFromCoordinates)) {
            adInfo["ms_from_coordinates"] = timeFromCoordinates.toString()
        }
        // Coordinates are reported in units of 1/10000 of the width and height.
        try {
            if (allValuesSet(x)) {
                val width = params.getFAdsBannerSize()?.width ?: 0
                if (width > 0) {
                    // For example, x = 160 on a 320-wide banner gives 10000 * 160 / 320 = 5000.
                    // Long division truncates, and a missing or zero size skips the key.
                    adInfo["lastx"] = (10000 * x / width).toString()
                }
            }
            if (allValuesSet(y)) {
                val height = params.getFAdsBannerSize()?.height ?: 0
                if (height > 0) {
                    adInfo["lasty"] = (10000 * y / height).toString()
                }
            }
        } catch (error: Exception) {
            Logger.printLog("FAdsBackgroundTimeTrackingUseCase, sendEvent error: %s ", error)
        }
        // Every key and value is turned into a String for the listener, with nulls becoming
        // "null".
        listener?.FAdsEvent("ad_sdk_data", HashMap(adInfo.entries.associate { (k, v) -> k.toString() to v.toString() }), FAdsEventPriority.DEFAULT.value)
    }

    companion object {
        const val NO_VALUE = -1L
    }
}
