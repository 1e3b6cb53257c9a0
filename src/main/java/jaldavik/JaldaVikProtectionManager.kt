/*
 * Records banner impressions, clicks and quick returns into per-day counters in KeyValueStore and
 * turns the evaluator's decision into which ad unit to use. Impressions and clicks increment
 * today's keys, and a return is timed against the last click and counted as quick when it comes
 * soon enough. scheduleWithListener posts applyIfEligible to the task executor, which asks
 * checkAndApply and sets applyPending. resolveAdUnit later reads that flag to swap in the
 * configured ad unit and mark the user as applied once.
 */
package jaldavik

import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.KeyValueStore
import com.lanbezo.applovinmax.TaskScheduler
import com.lanbezo.applovinmax.FAdsConfigUtils
import com.lanbezo.applovinmax.FAdsEventPriority
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.FAdsTimeUtils
import com.lanbezo.applovinmax.NetworkState
import com.lanbezo.applovinmax.mapToString
import features.Feature
import features.FeatureChecker
import system.DateTimeProvider
import logging.DebugLog
import java.math.BigDecimal
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class JaldaVikProtectionManager(
    private val fAdsBannerCTRPAdUnitEvaluator: BannerCtrpAdUnitEvaluator,
    private val fAdsParams: FAdsParams,
    private val featureFlagProvider: FeatureChecker,
    private val taskExecutor: TaskScheduler,
    private val systemStorage: KeyValueStore,
    private val fAdsDateTimeProvider: DateTimeProvider,
) {
    /**
     * Milliseconds from DateTimeProvider.now; 0 means not yet recorded, and recordReturn treats it
     * as missing.
     */
    private val clickTime = AtomicLong(0)
    private val leaveTime = AtomicLong(0)
    private val returnTime = AtomicLong(0)

    private var listener: FAdsApplovinMaxListener? = null
    /**
     * Set by applyIfEligible and read by resolveAdUnit; cleared when the feature is disabled.
     */
    private val applyPending = AtomicBoolean()
    /**
     * Limits the launch-date check to the first impression this instance tracks.
     */
    private val launchRecorded = AtomicBoolean()
    /**
     * Stops the applied events from being sent twice by this instance; the stored applied flag
     * does the same across instances.
     */
    private val ctrApplied = AtomicBoolean(false)

    fun recordClick() {
        if (isTreatmentEnabled()) { // global check
            clickTime.set(fAdsDateTimeProvider.now())
            val cntClicks= "fads_banner_ctr_click_" + currentDateKey()
            val updated = incrementCount(cntClicks)
            systemStorage.setString(cntClicks, updated)
            logTimestamps()
        }
    }

    /**
     * Skips returns less than 100 ms after the click and any return without a recorded click or
     * leave. With a 5000 ms limit, a return 3000 ms after the click counts as quick and one 7000
     * ms after does not. Timestamps are not cleared here, so a later return is measured from the
     * same click.
     */
    fun recordReturn() {
        if(isTreatmentDisabled() ||
            isMinDelayElapsed() == false ||
            ( allNonZero(leaveTime.get(), clickTime.get()) == false) ) return

        returnTime.set(fAdsDateTimeProvider.now())
        val elapsedTime = returnTime.get() - clickTime.get()
        val timeQuickReturn = getQuickReturnTime()
        if (elapsedTime <= timeQuickReturn) {
            storeQuickReturnClick()
        } else {
            logCountState("returnToTheApp", elapsedTime.toString() +
                    " ms, timeQuickReturn: $timeQuickReturn")
        }
        logTimestamps()
    }

    fun recordLeaveTime(){
        if (isTreatmentEnabled()) { // global check
            leaveTime.set(fAdsDateTimeProvider.now())
            logTimestamps()
        }
    }

    /**
     * Each impression increments today's counter; the first one also stores the launch date that
     * the evaluator's gate counts from.
     */
    fun trackImpression() {
        if (isTreatmentEnabled()) {
            val cntImpressions = "fads_banner_ctr_impression_" + currentDateKey()
            val updated = incrementCount(cntImpressions)
            systemStorage.setString(cntImpressions, updated)
            writeFeatureLaunchDate()
        }
    }

    /**
     * Writes only when no positive date is stored, so the first impression's time is kept across
     * instances. onFeatureDisabled leaves launchRecorded set, so after a clear this instance
     * writes no new date.
     */
    fun writeFeatureLaunchDate() {
        if (launchRecorded.get()) return
        launchRecorded.set(true)
        if (fAdsBannerCTRPAdUnitEvaluator.getLaunchDate() <= 0) {
            val now = fAdsDateTimeProvider.now()
            systemStorage.setLong("fads_banner_ctr_launch_date", now)
            if (fAdsParams.isLog()) {
                DebugLog.writeLog("BANNER_CTR_PROTECTION: writeFeatureLaunchDate: %s ",
                    fAdsDateTimeProvider.formatTimestamp(now)
                )
            }
        }
    }

    fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
    }

    /**
     * The listener is set at once, but the decision runs on the executor; if the feature is off at
     * that point the callback is never called.
     */
    fun scheduleWithListener(
        callback: () -> Unit,
        listener: FAdsApplovinMaxListener
    ) {
        setListener(listener)
        taskExecutor.post {
            if(isTreatmentEnabled())
            applyIfEligible(
                callback
            )
        }
    }

    /**
     * Calls clear on the store that holds the counters, launch date, applied date and applied
     * flag; ctrApplied and launchRecorded in memory stay as they are.
     */
    fun onFeatureDisabled() {
        taskExecutor.post {
            systemStorage.clear()
            applyPending.set(false)
            DebugLog.writeLog("BANNER_CTR_PROTECTION: handleFeatureDisabledState.")
        }
    }

    fun allNonZero(vararg times: Long) = times.all { it != 0L }


    /**
     * Reads the stored count as a decimal and returns it plus one as a plain string, e.g. "41"
     * becomes "42"; a missing, blank or unparseable value counts as 0 and yields "1". The caller
     * writes the result back.
     */
    fun incrementCount(key: String): String {
        val stored = systemStorage.getString(key)
        val current = try {
            stored?.takeIf { it.isNotBlank() }?.let { BigDecimal(it) }
                ?: BigDecimal.ZERO
        } catch (e: NumberFormatException) {
            BigDecimal.ZERO
        }

        return (current.add(BigDecimal(1))).toPlainString().also {
            logCountState(key, it)
        }
    }

    fun storeQuickReturnClick() {
        if (isTreatmentEnabled()) {
            val quickReturn = "fads_banner_ctr_quick_return_click_" + currentDateKey()
            val updated = incrementCount(quickReturn)
            systemStorage.setString(quickReturn, updated)
            DebugLog.writeLog("BANNER_CTR_PROTECTION: storeQuickReturnClick: %s", updated)
        }
    }

    fun logTimestamps() {
        if (fAdsParams.isLog()) {
            DebugLog.writeLog("BANNER_CTR_PROTECTION: click Time: value: %s | formatted time %s",
                clickTime.get(), fAdsDateTimeProvider.formatTimestamp(clickTime.get())
            )
            DebugLog.writeLog("BANNER_CTR_PROTECTION: leave Time: value: %s | formatted time %s",
                leaveTime.get(), fAdsDateTimeProvider.formatTimestamp(leaveTime.get())
            )
            DebugLog.writeLog("BANNER_CTR_PROTECTION: return Time: value: %s | formatted time %s",
                returnTime.get(), fAdsDateTimeProvider.formatTimestamp(returnTime.get())
            )
        }
    }

    /**
     * Date part of every counter key; the evaluator reads keys with the same dd_MM_yyyy pattern,
     * so both must stay in step.
     */
    fun currentDateKey(): String = fAdsDateTimeProvider.formatCalendar(fAdsDateTimeProvider.calendarNow(), "dd_MM_yyyy")
    /**
     * Configured seconds converted to milliseconds, or 5 seconds when unset.
     */
    fun getQuickReturnTime(): Long = fAdsParams.fAdsClickTreatmentModel?.timeQuickReturn?.let{FAdsTimeUtils.secondsToMillis(it)} ?: FAdsTimeUtils.secondsToMillis(5)
    fun isMinDelayElapsed(): Boolean = fAdsDateTimeProvider.now() - clickTime.get() >= 100L

    fun logCountState(key: String, value: String) {
        DebugLog.writeLog("BANNER_CTR_PROTECTION:logCountState: %s, %s", key, value)
    }


    /**
     * Returns the configured ad unit only while the feature is on, a decision is pending and the
     * unit is non-blank; the return inside let exits resolveAdUnit itself. Every other case
     * returns the caller's fallback.
     */
    fun resolveAdUnit(fallbackAdUnit: String): String {
        if (isTreatmentEnabled() && applyPending.get() )
            fAdsParams.fAdsClickTreatmentModel?.adUnit?.takeIf { it.isNotBlank() }?.let { adUnit ->
                markCtrApplied(adUnit)
                return adUnit

            }
        return fallbackAdUnit
    }

    fun isTreatmentDisabled() = !featureFlagProvider.isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER)
    fun isTreatmentEnabled() : Boolean = featureFlagProvider.isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER)

    /**
     * A positive decision without a non-blank configured ad unit still leaves applyPending false.
     * The callback is posted with postIdle whatever the outcome.
     */
    fun applyIfEligible(decisionCallback: () -> Unit) {
        if (fAdsBannerCTRPAdUnitEvaluator.checkAndApply(listener)) {
            fAdsParams.fAdsClickTreatmentModel?.adUnit
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    storeSegmentDate()
                    applyPending.set(true)
                }
                ?: applyPending.set(false)
        } else {
            applyPending.set(false)
        }
        logPendingApply()
        taskExecutor.postIdle { decisionCallback() }
    }

    fun logPendingApply() {
        DebugLog.writeLog("BANNER_CTR_PROTECTION: need to Apply CTR Ad Unit: %s", applyPending.get())
    }

    fun markCtrApplied(adUnit: String) {
        // Runs at most once: the stored flag blocks repeats across instances and ctrApplied within
        // this one. With a null listener the stored flag is still set but no events go out, and
        // later calls skip because the flag is now true.
        if (ctrApplied.get().not() && !systemStorage.getBoolean("fads_banner_ctr_applied")                                           ) {
            systemStorage.setBoolean("fads_banner_ctr_applied", true)
            listener?.let {
                ctrApplied.set(true)
                it.FAdsABTestFeatureEngaged("FAdsAB-CTRBanner", true)
                fAdsBannerCTRPAdUnitEvaluator.notifyCtrDefined(it, adUnit)
            }
        }
    }

    /**
     * Keeps the first entry date: a positive applied date is left alone, so
     * isMaxDaysAfterApplyReached counts from when the user first entered the segment.
     */
    fun storeSegmentDate(){
        val lastDateTime = fAdsBannerCTRPAdUnitEvaluator.getAppliedDate()
        val now = fAdsDateTimeProvider.calendarNow().timeInMillis
        if (lastDateTime == 0L) {
            systemStorage.setLong("fads_banner_ctr_applied_date", now)
            if (fAdsParams.isLog()) {
                DebugLog.writeLog(
                    "BANNER_CTR_PROTECTION: storeDateWheUserGotIntoSegment: %s",
                    fAdsDateTimeProvider.formatTimestampWithPattern(now, "dd_MM_yyyy")
                )
            }
        }
    }
}
