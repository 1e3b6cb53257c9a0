/*
 * Measures how long after a tracked start the app comes back to the foreground, and reports it
 * with the last touch position scaled to the screen size. onTrackingStart stores the event name, a
 * copy of the params and a start time. onTouch stores the touch time and coordinates, and onPause
 * stamps the pause time. onResume sends an event only when both start and pause were recorded,
 * then resets. Every entry point does nothing while the IS_CLICK_RESUME_TIME_HANDLER flag is off,
 * and -1 marks any timestamp or coordinate that is not set.
 */
package usecase

import android.os.SystemClock
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsEventPriority
import com.almedex.applovinmax.FAdsParams
import featureflag.FAdsFeatureFlag
import featureflag.FAdsFeatureFlagProvider
import logger.FAdsLogger

internal class FAdsBackgroundTimeTrackingUseCase(private val listener: FAdsApplovinMaxListener?, private val featureFlagProvider: FAdsFeatureFlagProvider, private val fAdsParams: FAdsParams) : FAdsBackgroundTimeTracking {

    private var eventName: String? = null
    private var eventParams: HashMap<String, String>? = null
    private var startTime: Long = -1
    private var touchTime: Long = -1
    private var touchCoordinateX: Long = -1
    private var touchCoordinateY: Long = -1
    private var pauseTime: Long = -1
    private var resumeTime: Long = -1

    override fun onTrackingStart(event: String, params: Map<String, String>) {
        if (isEnabled()) {
            this.eventName = event
            // Copied so that the keys sendEvent adds later never reach the caller's map.
            this.eventParams = HashMap(params)
            startTracking()
        }
    }

    override fun onTouch(realX: Float, realY: Float) {
        if (isEnabled()) {
            touchTime = currentTime()
            // toLong drops the fraction, so 540.9 is stored as 540.
            touchCoordinateX = realX.toLong()
            touchCoordinateY = realY.toLong()
        }
    }

    override fun onPause() {
        if (isEnabled()) {
            pauseTracking()
        }
    }

    override fun onResume() {
        // A resume less than 100 ms after the start is ignored and changes no state, so a later
        // resume can still report the same start.
        if (isEnabled() && isDebounceElapsed()) {
            if (isAllValid(pauseTime, startTime)) {
                resumeTracking()
                // Example: start 1000, touch 1500, resume 2300 gives ms_from_background 1300 and
                // ms_from_coordinates 800. Without a touch, -1 is passed and that key is skipped.
                sendEvent(eventName, eventParams, resumeTime - startTime, if (isAllValid(touchTime)) resumeTime - touchTime else -1, touchCoordinateX, touchCoordinateY)
            }
            reset()
        }
    }

    private fun startTracking() {
        startTime = currentTime()
    }

    /**
     * When startTime is -1 the difference is large, so the check passes and onResume goes straight
     * to reset.
     */
    private fun isDebounceElapsed(): Boolean = (currentTime() - startTime) >= DEFAULT_TIMEOUT

    private fun pauseTracking() {
        pauseTime = currentTime()
    }

    private fun resumeTracking() {
        resumeTime = currentTime()
    }

    private fun sendEvent(eventName: String?, params: HashMap<String, String>?, timeFromStart: Long, timeFromTouch: Long, touchX: Long, touchY: Long) {
        // Both values are null until onTrackingStart has run with the flag on.
        if (eventName == null || params == null) return
        // These keys are written into the stored map itself, not into a copy.
        params["event"] = "time_$eventName"
        params["ms_from_background"] = timeFromStart.toString()
        if (isAllValid(timeFromTouch)) {
            params["ms_from_coordinates"] = timeFromTouch.toString()
        }
        try {
            if (isAllValid(touchX)) {
                val width = fAdsParams.callback?.width ?: 0
                // A missing or zero width skips lastx and avoids dividing by zero. Example: x 540
                // on a width of 1080 gives 10000*540/1080 = 5000.
                if (width > 0) {
                    // coordinate scaled to 1/10000 of the screen width
                    val result = (10000 * touchX / width).toString()
                    params["lastx"] = result
                }
            }
            if (isAllValid(touchY)) {
                val height = fAdsParams.callback?.height ?: 0
                if (height > 0) {
                    // coordinate scaled to 1/10000 of the screen height
                    val result = (10000 * touchY / height).toString()
                    params["lasty"] = result
                }
            }
        } catch (e: Exception) {
            FAdsLogger.writeLog("FAdsBackgroundTimeTrackingUseCase, sendEvent error: %s ", e)
        }
        listener?.FAdsEvent("ad_sdk_data", params, FAdsEventPriority.DEFAULT.value)
    }

    /**
     * True when no argument equals -1, the marker for an unset value.
     */
    private fun isAllValid(vararg items: Long): Boolean = items.none { it == -1L }

    private fun reset() {
        // The name and params stay set, but startTime at -1 blocks sending until the next
        // onTrackingStart. resumeTime is rewritten before each use.
        startTime = -1
        touchTime = -1
        touchCoordinateX = -1
        touchCoordinateY = -1
        pauseTime = -1
    }

    private fun currentTime(): Long = SystemClock.elapsedRealtime()

    /**
     * The flag is read on every call, so a change takes effect at the next callback.
     */
    private fun isEnabled(): Boolean = featureFlagProvider.isEnabled(FAdsFeatureFlag.IS_CLICK_RESUME_TIME_HANDLER)

    private companion object {
        // Milliseconds on the elapsed-realtime clock.
        const val DEFAULT_TIMEOUT = 100L
    }
}
