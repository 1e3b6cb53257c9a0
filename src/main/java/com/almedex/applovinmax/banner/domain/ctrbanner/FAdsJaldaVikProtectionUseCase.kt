/*
 * Counts banner impressions, clicks and quick-return clicks per day in persistent storage and
 * decides whether banners should use a treatment ad unit from the click-treatment config instead
 * of the caller's unit. `initialize` stores the listener and, on a background thread, asks the
 * evaluator whether the user falls into the segment, setting `isNeedApplyCTRAdUnit`. The app then
 * reports events: `storeImpression`, `storeClick` (which stamps the click time), `leaveTheApp` and
 * `returnToTheApp`, which compares the return time with the click time. Every entry point does
 * nothing while the `IS_CLICK_TREATMENT_FOR_BANNER` flag is off.
 */
package com.almedex.applovinmax.banner.domain.ctrbanner

import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FadsSystemStorage
import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.convertSecToMs
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.isNotBlankOrNotEmpty
import com.almedex.applovinmax.isNotNullNotBlankNotEmpty
import com.almedex.applovinmax.logs.LogManager.Companion.writeLogs
import com.almedex.applovinmax.system.FAdsDateTimeManager
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

// Minimum time in ms between the click callback and a return to the app for the click to count.
private const val PROTECTION_TIME = 100L

class FAdsJaldaVikProtectionUseCase(
    private val fAdsBannerCTRPAdUnitEvaluator: FAdsBannerCTRPAdUnitEvaluator,
    private val fAdsParams: FAdsParams,
    private val featureFlagProvider: FeatureFlagProvider,
    private val taskExecutor: FadsTaskExecutor,
    private val systemStorage: FadsSystemStorage,
    private val fAdsDateTimeManager: FAdsDateTimeManager,
) {

    /**
     * Epoch millis of the last click callback; 0 means no click yet, which `isNotDefaultValue`
     * relies on. Nothing in this class resets it to 0.
     */
    private val timeWhenMAXSDKInvokedClickedCallback = AtomicLong(0)
    /**
     * Epoch millis of the last leave while the feature is on; 0 means unset.
     */
    private val leaveTheAppTime = AtomicLong(0)
    private val returnToTheAppTime = AtomicLong(0)
    /**
     * Set only by `handleFeatureEnabledState` (true or false) and cleared by
     * `handleFeatureDisabledState`; read by `getCTRAdUnitOrDefault`.
     */
    private val isNeedApplyCTRAdUnit = AtomicBoolean()
    /**
     * Limits the launch-time write to once per instance.
     */
    private val isFeatureLaunchTimeSaved = AtomicBoolean()

    private var listener: FAdsApplovinMaxListener? = null
    /**
     * In-memory guard so the engagement callback fires at most once per instance, on top of the
     * persisted `fads_banner_ctr_applied` flag.
     */
    private val isCallbackInvoked = AtomicBoolean(false)

    /**
     * Returns the configured treatment ad unit only when the feature is on, the segment check set
     * the flag, and the configured unit is not blank; otherwise returns `fallbackAdUnit`. A null
     * model, null unit or blank unit also falls back.
     */
    fun getCTRAdUnitOrDefault(fallbackAdUnit: String): String {
        return if (isFeatureEnabled() && isNeedApplyCTRAdUnit.get()) {
            fAdsParams
                .getFAdsClickTreatmentModel()
                ?.adUnit
                ?.takeIf { adUnit ->
                    adUnit.isNotBlankOrNotEmpty().also { condition ->
                        if (condition) {
                            // Reports engagement as a side effect of choosing the unit, so the
                            // report happens when the unit is first used, not when the segment is
                            // decided.
                            invokeFAdsABTestFeatureEngaged(adUnit)
                        }
                    }
                }
                ?: fallbackAdUnit
        } else {
            fallbackAdUnit
        }
    }

    fun handleFeatureDisabledState() {
        taskExecutor.runOnBackgroundThread {
            // Clears the whole `systemStorage`, not only this feature's keys, before turning the
            // flag off.
            systemStorage.clear()
            isNeedApplyCTRAdUnit.set(false)
            writeLogs("BANNER_CTR_PROTECTION: handleFeatureDisabledState.")
        }
    }

    /**
     * The listener is stored synchronously so it is set before the background task hands it to the
     * evaluator. `callback` runs, on the UI thread, only when the feature flag is on.
     */
    fun initialize(callback: () -> Unit, listener: FAdsApplovinMaxListener) {
        setUpFAdsListener(listener)
        taskExecutor.runOnBackgroundThread {
            if (isFeatureEnabled()) {
                handleFeatureEnabledState(callback)
            }
        }
    }

    fun leaveTheApp() {
        if (isFeatureEnabled()) {
            leaveTheAppTime.set(fAdsDateTimeManager.timeInMillis())
            logCTRState()
        }
    }

    fun returnToTheApp() {
        // Leaves early unless the feature is on, at least `PROTECTION_TIME` ms have passed since
        // the click, and both the leave and click timestamps have been set.
        if (isFeatureDisabled() || !isClickValidByTimeProtection() || !isNotDefaultValue(
                leaveTheAppTime.get(),
                timeWhenMAXSDKInvokedClickedCallback.get()
            )
        ) {
            return
        }
        returnToTheAppTime.set(fAdsDateTimeManager.timeInMillis())
        // Time away is measured from the click callback, not from `leaveTheAppTime`. For example,
        // a click at 10_000 and a return at 12_000 give 2000 ms. If `getTimeQuickReturnFromConfig`
        // yields 3000, the click counts as a quick return.
        val timeInBackground = returnToTheAppTime.get() - timeWhenMAXSDKInvokedClickedCallback.get()
        val timeQuickReturn = getTimeQuickReturnFromConfig()

        if (timeInBackground <= timeQuickReturn) {
            storeQuickReturnClick()
        } else {
            logCountState("returnToTheApp", "$timeInBackground ms, timeQuickReturn: $timeQuickReturn")
        }
        logCTRState()
    }

    fun storeClick() {
        if (isFeatureEnabled()) {
            timeWhenMAXSDKInvokedClickedCallback.set(fAdsDateTimeManager.timeInMillis())

            // The key carries the current day in `dd_MM_yyyy` form, so each calendar day has its
            // own counter.
            val keyCountClick: String = "fads_banner_ctr_click_" + getFormattedCurrentTime()
            val newValueCount: String = calculateNewValueCount(keyCountClick)

            systemStorage.putString(keyCountClick, newValueCount)

            logCTRState()
        }
    }

    fun storeImpression() {
        if (isFeatureEnabled()) {

            val keyCountImpression: String = "fads_banner_ctr_impression_" + getFormattedCurrentTime()
            val newValueCount: String = calculateNewValueCount(keyCountImpression)

            systemStorage.putString(keyCountImpression, newValueCount)

            writeFeatureLaunchTime()
        }
    }

    /**
     * Reads the stored count as a decimal string and adds `KEY_CTR_BANNER_COUNT_VALUE`. A missing,
     * blank or non-numeric value counts as zero. The result is returned as a plain (non-exponent)
     * string, and the caller writes it back.
     */
    private fun calculateNewValueCount(keyCount: String): String {
        val storedCount: String? =
            systemStorage.getString(keyCount)
        var baseValue: BigDecimal = BigDecimal.ZERO
        try {
            baseValue = storedCount?.takeIf { it.isNotNullNotBlankNotEmpty() }
                ?.let { BigDecimal(it) }
                ?: BigDecimal.ZERO
        } catch (ex: NumberFormatException) {
        }

        val valueCount = baseValue.add(BigDecimal(KEY_CTR_BANNER_COUNT_VALUE))

        val newValueCount = valueCount.toPlainString()
        logCountState(keyCount, newValueCount)
        return newValueCount
    }

    private fun getFormattedCurrentTime(): String {
        return fAdsDateTimeManager.formatDateViaDMMYYYY(fAdsDateTimeManager.currentDate(), "dd_MM_yyyy")
    }

    private fun getTimeQuickReturnFromConfig(): Long {
        // Uses the configured seconds when the model and its `timeQuickReturn` are present;
        // otherwise uses `KEY_CTR_DEFAULT_TIME_QUICK_RETURN_SEC`. Both are converted to ms.
        return fAdsParams.getFAdsClickTreatmentModel()?.timeQuickReturn?.let { it.convertSecToMs() }
            ?: KEY_CTR_DEFAULT_TIME_QUICK_RETURN_SEC.convertSecToMs()
    }

    private fun handleFeatureEnabledState(invoker: () -> Unit) {
        // The flag becomes true only if the evaluator accepts the user and the configured ad unit
        // is non-blank. In that case, the segment entry date is recorded first.
        if (fAdsBannerCTRPAdUnitEvaluator.determineIfNewAdUnitShouldBeApplied(listener)) {
            fAdsParams
                .getFAdsClickTreatmentModel()
                ?.adUnit
                .isNotBlankOrNotEmpty()
                .takeIf { it }
                ?.let {
                    storeDateWheUserGotIntoSegment()
                    isNeedApplyCTRAdUnit.set(true)
                }
                ?: isNeedApplyCTRAdUnit.set(false)
        } else {
            isNeedApplyCTRAdUnit.set(false)
        }

        logCTRAdUnitApplicationStatus()

        // The caller's callback is posted to the UI thread only after the flag is settled, so
        // `getCTRAdUnitOrDefault` called from it sees the final value.
        taskExecutor.runOnUiThreadBanner {
            invoker()
        }
    }

    private fun invokeFAdsABTestFeatureEngaged(adUnit: String) {
        // Fires only if neither the in-memory guard nor the persisted flag is set. The persisted
        // flag is saved before the listener check, so it is written even when no listener is set.
        if (!isCallbackInvoked.get() && !systemStorage.getBoolean("fads_banner_ctr_applied")) {
            systemStorage.saveBoolean("fads_banner_ctr_applied", true)
            listener?.let {
                isCallbackInvoked.set(true)
                it.FAdsABTestFeatureEngaged("FAdsAB-CTRBanner", true)
                fAdsBannerCTRPAdUnitEvaluator.trackCaseWhenUserDefinedCTRSegment(
                    it,
                    adUnit
                )
            }
        }
    }

    private fun isClickValidByTimeProtection(): Boolean {
        // A click stamp of 0 also passes this check, which is why `returnToTheApp` separately
        // checks for unset values.
        return fAdsDateTimeManager.timeInMillis() - timeWhenMAXSDKInvokedClickedCallback.get() >= PROTECTION_TIME
    }

    private fun isFeatureDisabled(): Boolean {
        return !featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_CLICK_TREATMENT_FOR_BANNER)
    }

    private fun isFeatureEnabled(): Boolean {
        return featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_CLICK_TREATMENT_FOR_BANNER)
    }

    /**
     * True only if every value is non-zero. With no arguments it is true.
     */
    private fun isNotDefaultValue(vararg params: Long): Boolean {
        return params.all { it != 0L }
    }

    private fun logCTRAdUnitApplicationStatus() {
        writeLogs(
            "BANNER_CTR_PROTECTION: need to Apply CTR Ad Unit: %s", isNeedApplyCTRAdUnit.get()
        )
    }

    private fun logCTRState() {
        // Skipped unless logging is enabled in params, unlike `logCountState`, which always
        // writes.
        if (fAdsParams.isLog()) {
            writeLogs(
                "BANNER_CTR_PROTECTION: click Time: value: %s | formatted time %s",
                timeWhenMAXSDKInvokedClickedCallback.get(),
                fAdsDateTimeManager.toDate(timeWhenMAXSDKInvokedClickedCallback.get())
            )
            writeLogs(
                "BANNER_CTR_PROTECTION: leave Time: value: %s | formatted time %s",
                leaveTheAppTime.get(),
                fAdsDateTimeManager.toDate(leaveTheAppTime.get())
            )
            writeLogs(
                "BANNER_CTR_PROTECTION: return Time: value: %s | formatted time %s",
                returnToTheAppTime.get(),
                fAdsDateTimeManager.toDate(returnToTheAppTime.get())
            )
        }
    }

    private fun logCountState(keyCountClick: String, newValueCount: String) {
        writeLogs(
            "BANNER_CTR_PROTECTION:logCountState: %s, %s",
            keyCountClick,
            newValueCount
        )
    }

    private fun setUpFAdsListener(listener: FAdsApplovinMaxListener) {
        this.listener = listener
    }

    private fun storeDateWheUserGotIntoSegment() {
        val dateWhenUserGotInSegment = fAdsBannerCTRPAdUnitEvaluator.getDateWhenUserGotInSegment()
        val time = fAdsDateTimeManager.currentDate().timeInMillis
        // Saves the date only when the evaluator reports 0, so the first entry date into the
        // segment is kept on later launches.
        if (dateWhenUserGotInSegment == 0L) {
            systemStorage.saveLong("fads_banner_ctr_applied_date", time)
            if (fAdsParams.isLog()
            ) {
                writeLogs(
                    "BANNER_CTR_PROTECTION: storeDateWheUserGotIntoSegment: %s",
                    fAdsDateTimeManager.formatDateViaDMMYYYY(time, "dd_MM_yyyy")
                )
            }
        }
    }

    /**
     * Rechecks the flag even though `returnToTheApp` already did, so it also does nothing when
     * called while the feature is off.
     */
    private fun storeQuickReturnClick() {
        if (isFeatureEnabled()) {

            val keyCountQuickReturnClick = "fads_banner_ctr_quick_return_click_" + getFormattedCurrentTime()
            val newValueCount: String = calculateNewValueCount(keyCountQuickReturnClick)

            systemStorage.putString(keyCountQuickReturnClick, newValueCount)

            writeLogs(
                "BANNER_CTR_PROTECTION: storeQuickReturnClick: %s", newValueCount
            )
        }
    }

    private fun writeFeatureLaunchTime() {
        if (!isFeatureLaunchTimeSaved.get()) {
            isFeatureLaunchTimeSaved.set(true)
            // Writes the launch time only if none is stored on disk (0 or negative). The first
            // impression therefore fixes the launch date.
            if (fAdsBannerCTRPAdUnitEvaluator.getFeatureLaunchTimeFromDisk() <= 0L) {
                fAdsDateTimeManager.timeInMillis().apply {
                    systemStorage.saveLong("fads_banner_ctr_launch_date", this)
                    if (fAdsParams.isLog()
                    ) {
                        writeLogs(
                            "BANNER_CTR_PROTECTION: writeFeatureLaunchDate: %s ",
                            fAdsDateTimeManager.toDate(this)
                        )
                    }
                }
            }
        }
    }
}
