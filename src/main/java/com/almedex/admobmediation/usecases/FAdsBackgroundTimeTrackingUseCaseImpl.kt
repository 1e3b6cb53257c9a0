/*
 * Measures how long after an ad click the user comes back to the app, and reports it with the tap
 * position. clickFromSDK, clickOnView and leaveTheApp record timestamps and data. returnToTheApp
 * turns them into one "ad_sdk_data" event for the listener and then resets the timing fields.
 * Every field uses DEFAULT_VALUE (-1) to mean "not recorded". All four entry points do nothing
 * while IS_CLICK_RESUME_TIME_HANDLER is off. The expected order is click from the SDK, an optional
 * view tap, leaving the app, then returning.
 */
package com.almedex.admobmediation.usecases

import android.os.SystemClock
import com.almedex.admobmediation.EventLevel
import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider
import com.almedex.admobmediation.featureprovider.FeatureFlags

class FAdsBackgroundTimeTrackingUseCaseImpl(
    private val listener: FAdsAdmobMediationListener?,
    private val featureFlagProvider: FeatureFlagProvider,
    private val fAdsParams: FAdsParams
) : FAdsBackgroundTimeTrackingUseCase {

    /**
     * Timestamps come from elapsedRealtime: milliseconds since boot, not affected by wall-clock
     * changes.
     */
    private var clickFromSDKTime = DEFAULT_VALUE
    private var clickOnViewTime = DEFAULT_VALUE
    /**
     * Coordinates share the Long sentinel with the timestamps, so they are stored as whole pixels.
     */
    private var clickOnViewCoordinateX = DEFAULT_VALUE
    private var clickOnViewCoordinateY = DEFAULT_VALUE
    private var leaveTime = DEFAULT_VALUE
    private var returnTime = DEFAULT_VALUE
    /**
     * Event name and params are not cleared by markParamsAsDefaultValue; each clickFromSDK
     * overwrites them.
     */
    private var eventTemp: String? = null
    private var paramsTemp: HashMap<String, String>? = null


    private fun getCurrentTime(): Long = SystemClock.elapsedRealtime()

    private fun isFeatureEnabled(): Boolean =
        featureFlagProvider.isFeatureEnabled(
            FeatureFlags.IS_CLICK_RESUME_TIME_HANDLER
        )

    /**
     * True only when no argument equals DEFAULT_VALUE; with no arguments it returns true.
     */
    private fun isNotDefaultValue(vararg values: Long): Boolean {
        var result = true
        values.forEach {
            if (it == DEFAULT_VALUE) {
                result = false
            }
        }
        return result
    }

    override fun clickFromSDK(event: String, params: MutableMap<String, String>) {
        if (isFeatureEnabled()) {
            eventTemp = event
            // Stores a separate HashMap, so sendEvent adds its keys to this copy and not to the
            // caller's map.
            paramsTemp = HashMap(params)
            clickFromSDKTime = getCurrentTime()
        }
    }

    override fun clickOnView(x: Float, y: Float) {
        if (isFeatureEnabled()) {
            clickOnViewTime = getCurrentTime()
            // toLong truncates toward zero, e.g. 123.9f becomes 123.
            clickOnViewCoordinateX = x.toLong()
            clickOnViewCoordinateY = y.toLong()
        }
    }

    override fun leaveTheApp() {
        if (isFeatureEnabled()) {
            leaveTime = getCurrentTime()
        }
    }

    // ignores a return that comes too soon after the SDK click
    private fun isValidReturnToTheApp(): Boolean =
        getCurrentTime() - clickFromSDKTime >= PROTECTION_TIME

    override fun returnToTheApp() {
        // A return within PROTECTION_TIME (100 ms) of the click fails here and leaves all state
        // untouched, so a later return still counts. Without a recorded click, clickFromSDKTime is
        // -1, so this check passes and the next check blocks sending.
        if (isFeatureEnabled() && isValidReturnToTheApp()) {
            // Both a leave and an SDK click must be recorded; a return without a recorded leave
            // sends nothing but still resets.
            if (isNotDefaultValue(leaveTime, clickFromSDKTime)) {
                returnTime = getCurrentTime()
                // Measured from the SDK click, not from the leave: a click at 5000 ms and a return
                // at 8200 ms gives 3200.
                val msFromBackground = returnTime - clickFromSDKTime
                val msFromCoordinates =
                    if (isNotDefaultValue(clickOnViewTime))
                        returnTime - clickOnViewTime
                    else
                        DEFAULT_VALUE
                sendEvent(
                    eventTemp,
                    paramsTemp,
                    msFromBackground,
                    msFromCoordinates,
                    clickOnViewCoordinateX,
                    clickOnViewCoordinateY
                )
            }
            // Reset runs after every accepted return, sent or not, so one click produces at most
            // one event.
            markParamsAsDefaultValue()
        }
    }

    /**
     * returnTime is not reset; it is overwritten on each sent event.
     */
    private fun markParamsAsDefaultValue() {
        clickFromSDKTime = DEFAULT_VALUE
        clickOnViewTime = DEFAULT_VALUE
        clickOnViewCoordinateX = DEFAULT_VALUE
        clickOnViewCoordinateY = DEFAULT_VALUE
        leaveTime = DEFAULT_VALUE
    }

    private fun sendEvent(
        event: String?,
        params: HashMap<String, String>?,
        msFromBackground: Long,
        msFromCoordinates: Long,
        x: Long,
        y: Long
    ) {
        // Nothing is sent unless clickFromSDK has stored an event and params.
        if (event != null && params != null) {
            // Keys are written into the stored paramsTemp map itself, so they stay in it.
            params["event"] = "time_$event"
            params["ms_from_background"] = msFromBackground.toString()
            if (isNotDefaultValue(msFromCoordinates)) {
                params["ms_from_coordinates"] = msFromCoordinates.toString()
            }

            try {
                if (isNotDefaultValue(x)) {
                    // Without a banner size or with zero width, lastx is skipped, which also
                    // avoids dividing by zero.
                    val width = fAdsParams.fAdsBannerSize?.bannerWidthPx ?: 0
                    if (width > 0) {
                        // Scales the position to banner size in units of 1/10000 using integer
                        // division: x = 160 on a 320 px banner gives 10000 * 160 / 320 = 5000.
                        params["lastx"] = (COEFFICIENT_FOR_COORDINATE * x / width).toString()
                    }
                }
                if (isNotDefaultValue(y)) {
                    val height = fAdsParams.fAdsBannerSize?.bannerHeightPx ?: 0
                    if (height > 0) {
                        params["lasty"] = (COEFFICIENT_FOR_COORDINATE * y / height).toString()
                    }
                }
            } catch (e: Exception) {
                FAdsUtils.writeLogs("FAdsBackgroundTimeTrackingUseCase, sendEvent error: $e ")
            }
            // Sent even if scaling threw; then only lastx and lasty may be missing.
            listener?.FAdsEvent("ad_sdk_data", params, EventLevel.DEFAULT.level())
        }
    }
}
