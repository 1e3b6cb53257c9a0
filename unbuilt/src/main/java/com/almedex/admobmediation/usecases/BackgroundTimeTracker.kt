package com.almedex.admobmediation.usecases

import android.os.SystemClock
import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsAdmobMediationParams
import com.almedex.admobmediation.LogLevel
import com.almedex.admobmediation.featureprovider.AdsFeatureFlag
import com.almedex.admobmediation.featureprovider.FeatureProvider
import com.almedex.admobmediation.logDebug

/**
 * Alias for the event name taken from onAdShowStarted; it is sent with a "time_" prefix.
 */
private typealias EventName = String
/**
 * Mutable so that sendEvent can add its keys into the stored copy.
 */
private typealias Params = HashMap<String, String>

/**
 *  Measures how long the app stays away after an ad is shown and reports it,
 *  together with the last touch coordinates, as an "ad_sdk_data" event.
 *  Tracking runs only while the IS_CLICK_RESUME_TIME_HANDLER feature flag is enabled.
 */
internal class BackgroundTimeTracker(
    private val listener: FAdsAdmobMediationListener?,
    private val featureFlagProvider: FeatureProvider,
    private val adsParams: FAdsAdmobMediationParams
) : AnalyticsSink {
    // Every Long field below uses -1 to mean "not recorded"; isSet checks for it.
    private var currentEventName: EventName? = null
    private var eventParams: Params? = null
    private var startTime = -1L
    private var coordinatesTime = -1L
    private var lastX = -1L
    private var lastY = -1L
    private var backgroundTime = -1L
    private var resumeTime = -1L

    // Does not clear resumeTime, currentEventName or eventParams. Those stay until the next
    // onAdShowStarted replaces them.
    private fun resetTimers() {
        startTime = -1L
        coordinatesTime = -1L
        lastX = -1L
        lastY = -1L
        backgroundTime = -1L
    }

    private fun sendEvent(
        eventName: EventName?,
        params: Params?,
        msFromBackground: Long,
        msFromCoordinates: Long,
        lastx: Long,
        lasty: Long
    ) {
        // If no ad show was recorded, name and params are null and nothing is sent.
        if (eventName != null && params != null) {
            val paramsHashMap: Params = setLinkedHashMapValues(
                params,
                eventName,
                msFromBackground,
                msFromCoordinates,
                lastx,
                lasty
            )
            listener?.FAdsEvent(
                "ad_sdk_data",
                paramsHashMap,
                LogLevel.DEFAULT.level
            )
        }
    }

    private fun elapsedRealtime() = SystemClock.elapsedRealtime()

    private fun isTrackingEnabled(): Boolean =
        featureFlagProvider.isEnabled(AdsFeatureFlag.IS_CLICK_RESUME_TIME_HANDLER)

    private fun setLinkedHashMapValues(
        params: Params,
        eventName: EventName,
        msFromBackground: Long,
        msFromCoordinates: Long,
        lastx: Long,
        lasty: Long
    ): HashMap<String, String> {

        // Scales a coordinate to 1/10000 of the banner size; null when the size is unknown or not positive.
        fun calculateLastXY(value: Long, maxSize: Int?): Long? {
            if (maxSize != null && maxSize > 0) {
                // Integer division truncates. For example, x = 160 on a banner 320 wide gives 160
                // * 10000 / 320 = 5000.
                return (value * 10000) / maxSize
            }
            return null
        }

        // Writes into the stored copy made in onAdShowStarted, not into the caller's map.
        val paramsHashMap = params
        paramsHashMap["event"] = "time_${eventName}"
        paramsHashMap["ms_from_background"] = "$msFromBackground"
        if (msFromCoordinates.isSet()) {
            paramsHashMap["ms_from_coordinates"] = "$msFromCoordinates"
        }

        // If reading the banner size throws, the error is only logged. The event still goes out
        // with the keys already set.
        try {
            if (lastx.isSet()) {
                val boxWidth = adsParams.bannerSize?.maxWidth
                val lastxFormatted = calculateLastXY(lastx, boxWidth)
                if (lastxFormatted != null) {
                    paramsHashMap["lastx"] = "$lastxFormatted"
                }
            }
            if (lasty.isSet()) {
                val boxHeight = adsParams.bannerSize?.maxHeight
                val lastyFormatted = calculateLastXY(lasty, boxHeight)
                if (lastyFormatted != null) {
                    paramsHashMap["lasty"] = "$lastyFormatted"
                }
            }
        } catch (e: Exception) {
            logDebug("FAdsBackgroundTimeTrackingUseCase, sendEvent error: $e ")
        }

        return paramsHashMap
    }

    private fun Long.isSet() = this != -1L

    private fun isMinTimeElapsed(): Boolean {
        // When startTime is -1 this is almost always true. A resume with no recorded show then
        // just resets the timers.
        return (elapsedRealtime() - startTime) >= 100L
    }

    /**
     * Takes the time when the user returns to the application and sends the event
     * if both the show time and the background time were recorded.
     */
    override fun onAppResumed() {
        if (!isTrackingEnabled()) return

        // A resume within 100 ms of the show neither sends nor resets, so the pending state
        // survives until a later resume.
        if (isMinTimeElapsed()) {
            if (backgroundTime.isSet() && startTime.isSet()) {
                resumeTime = elapsedRealtime()
                // Measured from the show start, not from backgroundTime. backgroundTime only gates
                // whether anything is sent.
                val timeFromBackground = resumeTime - startTime
                val msFromCoordinates =
                    if (coordinatesTime.isSet()) (resumeTime - coordinatesTime) else -1L
                sendEvent(
                    currentEventName,
                    eventParams,
                    timeFromBackground,
                    msFromCoordinates,
                    lastX,
                    lastY
                )
            }
            // Clears startTime, so a later resume cannot send the same show twice.
            resetTimers()
        }
    }

    /**
     * Stores the time and coordinates of the last touch.
     */
    override fun onTouchCoordinates(x: Float, y: Float) {
        if (!isTrackingEnabled()) return
        coordinatesTime = elapsedRealtime()
        // toLong truncates toward zero, so 12.9 becomes 12.
        lastX = x.toLong()
        lastY = y.toLong()
    }

    /**
     * Stores the event name, a copy of its params and the start time.
     */
    override fun onAdShowStarted(eventName: String, params: Map<String, String>) {
        if (!isTrackingEnabled()) return

        currentEventName = eventName
        // A copy, so the caller's map never receives the keys added when the event is sent.
        eventParams = HashMap(params)
        startTime = elapsedRealtime()
    }

    /**
     * This method is called when the app goes background
     */
    override fun onAppBackground() {
        // Later backgrounds overwrite this. Only the fact that one happened affects sending.
        if (!isTrackingEnabled()) return

        backgroundTime = elapsedRealtime()
    }
}
