/*
 * Measures how long after a tracked ad event, and after the last recorded touch, the app returns
 * to the foreground, and reports that time as an "ad_sdk_data" event through the listener.
 * trackEvent, trackCoordinates and recordClickResume store elapsedRealtime timestamps and event
 * data in shared fields. onAppResumed reads those fields and sends only when both a click-resume
 * time and an event time exist, then clears the timestamps. Every override returns early unless
 * isEnabled is true.
 */
package f

import android.os.SystemClock
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.LogLevel
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils.logIfDebug
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker

class BackgroundTimeTracker2(
    private val listener: FAdsAdmobMediationListener?,
    private val featureFlagProvider: FeatureChecker,
    private val params: FAdsParams,
) : BackgroundTimeTracker {

    private var eventName: String? = null
    private var eventParams: HashMap<String, String>? = null

    // -1 marks a value that has not been recorded yet
    private var eventTime = -1L
    private var coordinatesTime = -1L
    private var coordinateX = -1L
    private var coordinateY = -1L
    private var clickResumeTime = -1L
    private var resumeTime = -1L

    /**
     * elapsedRealtime is monotonic since boot and keeps counting in deep sleep, so differences
     * between stored values stay valid across a background period.
     */
    fun now() = SystemClock.elapsedRealtime()

    override fun trackCoordinates(x: Float, y: Float) {
        if (!isEnabled()) return
        coordinatesTime = now()
        coordinateX = x.toLong()
        coordinateY = y.toLong()
    }

    override fun trackEvent(event: String, params: Map<String, String>) {
        if (!isEnabled()) return
        eventName = event
        // Copied into a new map so that the puts in sendTimeEvent leave the caller's map
        // unchanged.
        eventParams = HashMap(params)
        eventTime = now()
    }

    /**
     * Also true while eventTime is still -1, because now() is then far above 100. For eventTime
     * 5000 and now 5080 the gap is 80 and the check fails.
     */
    fun isBackgroundLongEnough() =
        now() - eventTime >= 100L

    override fun recordClickResume() {
        if (!isEnabled()) return
        clickResumeTime = now()
    }

    fun resetTimestamps() {
        eventTime = -1L
        coordinatesTime = -1L
        coordinateX = -1L
        coordinateY = -1L
        clickResumeTime = -1L
    }


    fun sendTimeEvent(
        eventName: String?,
        eventParams: HashMap<String, String>?,
        currentEventTime: Long,
        currentCoordinatesTime: Long,
        currentCoordinateX: Long,
        currentCoordinateY: Long,
    ) {
        if (eventName == null || eventParams == null) return
        // Writes into the map passed in, which from onAppResumed is the stored eventParams, so
        // keys added here stay in that map.
        eventParams.put("event", "time_$eventName")
        eventParams.put("ms_from_background", currentEventTime.toString())

        // msFromCoordinates arrives as -1 when no touch was recorded, so the key is left out.
        if (allTimestampsSet(currentCoordinatesTime)) {
            eventParams.put("ms_from_coordinates", currentCoordinatesTime.toString())
        }
        try {
            // coordinates are reported relative to the banner size, scaled by 10000
            if (allTimestampsSet(currentCoordinateX)) {
                val viewWidth = params.bannerSize?.maxWidth ?: 0
                if (viewWidth > 0) {
                    // Long division truncates: a touch at x 160 on a banner 320 wide gives 160 *
                    // 10000 / 320 = 5000.
                    val currentX = currentCoordinateX * 10000 / viewWidth
                    eventParams.put("lastx", currentX.toString())
                }
            }
            if (allTimestampsSet(currentCoordinateY)) {
                val viewHeight = params.bannerSize?.maxHeight ?: 0
                if (viewHeight > 0) {
                    val currentY = currentCoordinateY * 10000 / viewHeight
                    eventParams.put("lasty", currentY.toString())
                }
            }
        } catch (ex: Exception) {
            logIfDebug("FAdsBackgroundTimeTrackingUseCase, sendEvent error: $ex ")
        }

        listener?.FAdsEvent(
            "ad_sdk_data",
            eventParams,
            LogLevel.DEFAULT.level,
        )
    }

    fun allTimestampsSet(vararg timestamps: Long): Boolean =
        timestamps.all {
            it != -1L
        }

    override fun onAppResumed() {
        // Returning here skips resetTimestamps, so a resume that comes too soon keeps the recorded
        // values for the next resume.
        if (!isEnabled() || !isBackgroundLongEnough()) return

        if (allTimestampsSet(clickResumeTime, eventTime)) {
            resumeTime = now()
            // For an event at 10000 ms and a resume at 12500 ms this is 2500, sent as
            // ms_from_background.
            val msFromResume = resumeTime - eventTime
            val msFromCoordinates =
                if (allTimestampsSet(coordinatesTime)) resumeTime - coordinatesTime else -1L

            sendTimeEvent(
                eventName,
                eventParams = eventParams,
                currentEventTime = msFromResume,
                currentCoordinatesTime = msFromCoordinates,
                currentCoordinateX = coordinateX,
                currentCoordinateY = coordinateY,
            )
        }
        // Runs whether or not an event was sent; eventName, eventParams and resumeTime are left
        // untouched.
        resetTimestamps()
    }

    /**
     * Reports enabled when the provider's isBlocked returns true for IS_CLICK_RESUME_TIME_HANDLER.
     */
    fun isEnabled(): Boolean {
        return featureFlagProvider.isBlocked(AdsFeature.IS_CLICK_RESUME_TIME_HANDLER
        )
    }
}
