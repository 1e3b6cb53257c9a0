/*
 * Measures how long after an SDK-reported click the user comes back to the app, and reports it to
 * the listener as an ad_sdk_data event. clickFromSDK, clickOnView and leaveTheApp only record
 * state; returnToTheApp reads it, sends once an SDK click and a departure are both recorded, then
 * clears the timestamps. Each entry point does nothing while the IS_CLICK_RESUME_TIME_HANDLER flag
 * is off, and all times come from SystemClock.elapsedRealtime, so wall-clock changes don't shift
 * the intervals.
 */
package com.almedex.applovinmax.usecases

import android.os.SystemClock

import com.almedex.applovinmax.EventLevel
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager

internal class FAdsBackgroundTimeTrackingUseCaseImpl(
    private val listener: FAdsApplovinMaxListener?,
    private val featureFlagProvider: FeatureFlagProvider,
    private val fAdsParams: FAdsParams
) : FAdsBackgroundTimeTrackingUseCase {

    /**
     * Set only together with clickFromSDKTime and not cleared by markParamsAsDefaultValue;
     * sendEvent is reached only after a clickFromSDK, which overwrites them first.
     */
    private var eventTemp: String? = null
    private var paramsTemp: HashMap<String, String>? = null

    /**
     * Every timestamp and coordinate uses -1 (DEFAULT_VALUE) to mean not recorded.
     */
    private var clickFromSDKTime: Long = DEFAULT_VALUE
    private var clickOnViewTime: Long = DEFAULT_VALUE
    private var clickOnViewCoordinateX: Long = DEFAULT_VALUE
    private var clickOnViewCoordinateY: Long = DEFAULT_VALUE
    private var leaveTime: Long = DEFAULT_VALUE
    private var returnTime: Long = DEFAULT_VALUE

    /**
     * Requires 100 ms since the SDK click; with no click recorded, now minus -1 passes, and the
     * unset check in returnToTheApp decides instead.
     */
    private fun isValidReturnToTheApp(): Boolean = (getCurrentTime() - clickFromSDKTime) >= PROTECTION_TIME
    private fun markParamsAsDefaultValue() {
        clickFromSDKTime = DEFAULT_VALUE
        clickOnViewTime = DEFAULT_VALUE
        clickOnViewCoordinateX = DEFAULT_VALUE
        clickOnViewCoordinateY = DEFAULT_VALUE
        leaveTime = DEFAULT_VALUE
    }

    private fun sendEvent(
        eventName: String?,
        params: HashMap<String, String>?,
        msFromBackground: Long,
        msFromCoordinates: Long,
        coordinateX: Long,
        coordinateY: Long
    ) {
        if (eventName != null && params != null) {
            params["event"] = "time_$eventName"
            params["ms_from_background"] = msFromBackground.toString()

            if (isNotDefaultValue(msFromCoordinates)) {
                params["ms_from_coordinates"] = msFromCoordinates.toString()
            }

            try {
                if (isNotDefaultValue(coordinateX)) {
                    // Coordinates are scaled by 10,000 over the banner size with Long division: x
                    // 150 on a 300 px wide banner gives 5000; no key is written when the size is
                    // missing or zero.
                    val bannerWidth = fAdsParams.getfAdsBannerSize()?.bannerWidthPx ?: 0
                    if (bannerWidth > 0) {
                        params["lastx"] = (COEFFICIENT_FOR_COORDINATE * coordinateX / bannerWidth).toString()
                    }
                }

                if (isNotDefaultValue(coordinateY)) {
                    val bannerHeight = fAdsParams.getfAdsBannerSize()?.bannerHeightPx ?: 0
                    if (bannerHeight > 0) {
                        params["lasty"] = (COEFFICIENT_FOR_COORDINATE * coordinateY / bannerHeight).toString()
                    }
                }
            } catch (e: Exception) {
                LogManager.writeLogs("FAdsBackgroundTimeTrackingUseCase, sendEvent error: %s ", e)
            }

            listener?.FAdsEvent("ad_sdk_data", params, EventLevel.DEFAULT.level())
        }
    }

    private fun getCurrentTime(): Long =
        SystemClock.elapsedRealtime()

    /**
     * True only when no argument equals -1, and true when called with no arguments.
     */
    private fun isNotDefaultValue(vararg values: Long): Boolean {
        var isValid = true
        values.forEach {
            if (it == DEFAULT_VALUE) {
                isValid = false
            }
        }
        return isValid
    }

    private fun isFeatureEnabled(): Boolean =
        featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_CLICK_RESUME_TIME_HANDLER)

    override fun clickFromSDK(event: String, params: Map<String, String>) {
        if(isFeatureEnabled()) {
            eventTemp = event
            paramsTemp = HashMap(params)
            clickFromSDKTime = getCurrentTime()
        }
    }

    override fun clickOnView(x: Float, y: Float) {
        if(isFeatureEnabled()) {
            clickOnViewTime = getCurrentTime()
            clickOnViewCoordinateX = x.toLong()
            clickOnViewCoordinateY = y.toLong()
        }
    }

    override fun leaveTheApp() {
        if(isFeatureEnabled()) {
            leaveTime = getCurrentTime()
        }
    }

    override fun returnToTheApp() {
        if(isFeatureEnabled() && isValidReturnToTheApp()) {
            // ms_from_background counts from the SDK click, not from leaveTime, which only has to
            // be set; click at 10,000, view tap at 9,800 and return at 25,000 give 15,000 and
            // 15,200.
            if (isNotDefaultValue(leaveTime, clickFromSDKTime)) {
                returnTime = getCurrentTime()
                val msFromBackground = returnTime - clickFromSDKTime
                val msFromCoordinates =
                    if (isNotDefaultValue(clickOnViewTime)) returnTime - clickOnViewTime
                    else DEFAULT_VALUE
                sendEvent(
                    eventTemp,
                    paramsTemp,
                    msFromBackground,
                    msFromCoordinates,
                    clickOnViewCoordinateX,
                    clickOnViewCoordinateY
                )
            }
            // Runs whenever the 100 ms check passes, even when nothing was sent; a return within
            // 100 ms keeps the state for a later return.
            markParamsAsDefaultValue()
        }
    }
}
