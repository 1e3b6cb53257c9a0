/*
 * Decides whether a user falls into the banner click-treatment (CTR) segment, using daily
 * impression, click and quick-return counts stored under date-suffixed keys.
 * determineIfNewAdUnitShouldBeApplied runs the steps in order: feature flag, then an
 * impressions-or-days gate measured from the stored launch time, then CTR and quick-return rates
 * over a recent window compared to config thresholds. If the rates fall short, a stored
 * segment-entry date plus maxDaysAfterApply can end segment membership. Ending it clears the
 * stored flag and date and emits a "ctrLeft" event. Config values come from
 * fAdsParams.fAdsClickTreatmentModel, with defaults when absent.
 */
package com.almedex.applovinmax.banner.domain.ctrbanner

import com.almedex.applovinmax.EventLevel
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsConnectivity
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FAdsUtils
import com.almedex.applovinmax.FadsSystemStorage
import com.almedex.applovinmax.featureprovider.FeatureFlagProvider
import com.almedex.applovinmax.featureprovider.FeatureFlags
import com.almedex.applovinmax.logs.LogManager
import com.almedex.applovinmax.system.FAdsDateTimeManager
import com.almedex.applovinmax.isNotNullNotBlankNotEmpty
import com.almedex.applovinmax.mergeItemsInString
import com.almedex.applovinmax.toBigDecimalRoundModeOrDefault
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Holds no mutable state of its own; every decision is recomputed from systemStorage, the clock in
 * fAdsDateTimeManager and the current config on each call.
 */
class FAdsBannerCTRPAdUnitEvaluator(
    private val fAdsParams: FAdsParams,
    private val featureFlagProvider: FeatureFlagProvider,
    private val systemStorage: FadsSystemStorage,
    private val fAdsDateTimeManager: FAdsDateTimeManager,
) {

    /**
     * Returns true only when the rates meet both thresholds, or when they miss but the stored
     * "fads_banner_ctr_applied" flag is still true and the max-days-after-apply limit has not been
     * reached. When the limit is reached, the call also clears that stored state, so the next call
     * falls through to the cleared flag and returns false. A null listener only suppresses the
     * event, not the storage writes.
     */
    fun determineIfNewAdUnitShouldBeApplied(listener: FAdsApplovinMaxListener?): Boolean {
        if (isFeatureDisabled()) {
            logFeatureDisabled()
            return false
        }
        // Zero when no positive launch time is stored; the same value is both the day-count origin
        // and the start of the impression range below.
        val launchTimeFromDisk = getFeatureLaunchTimeFromDisk()
        val currentTime: Long = fAdsDateTimeManager.timeInMillis()
        // Stays 0 when the launch time is 0, so the day branch of the gate then passes only if
        // applyAfterDays is 0 or less.
        val differenceInDays = calculateDifferenceInDaysBetweenLaunchDate(currentTime, launchTimeFromDisk)

        // 1. Check Impressions
        val impressionsBeforeConditionCheck =
            retrieveAndSumMetricsWithinDateRange("fads_banner_ctr_impression_", launchTimeFromDisk)
        // The gate passes if either condition holds: impressions since the launch day reach
        // cntImpressions, or days since launch reach applyAfterDays.
        if (isThresholdImpressionsOrApplyAfterDays(impressionsBeforeConditionCheck, differenceInDays)) {
            // 2. Get CTR status
            val daysCheck = getValueMaxDaysCheckFromConfig()
            // Unlike the gate, this window runs back maxDaysCheck days from now, not from the
            // launch day. For example, maxDaysCheck 3 sums today and the three preceding calendar
            // days.
            val metrics: Map<String, Long> = getMetricsSinceFeatureLaunchForLastNDays(daysCheck)
            val (impressions, clicks, quickReturns) = getMetricsValues(metrics)
            // The two rates use different bases: CTR is clicks over impressions, while the
            // quick-return rate is quick returns over clicks. For example, 10 clicks on 500
            // impressions with 4 quick returns gives CTR = 10/500 and quick-return rate = 4/10.
            val ctrRate = calculateCTRRate(clicks, impressions)
            val quickReturnRate = calculateQuickReturnRate(quickReturns, clicks)
            val isCTRsegment = checkThresholdsAchieved(ctrRate, quickReturnRate)
            // Meeting both thresholds returns true without writing the "fads_banner_ctr_applied"
            // flag or its date.
            return if (isCTRsegment) {
                true
            } else {
                // 3. Check cases when user left CTR segment automatically by the library
                if (isMaxDaysAfterApplyThresholdAchieved()) {
                    trackCaseWhenUserLeftCTRSegment(listener, fAdsParams.fAdsClickTreatmentModel?.adUnit)
                    return false
                }
                // The rates missed but the apply window has not expired, so membership comes only
                // from the persisted flag, which trackCaseWhenUserLeftCTRSegment resets to false.
                val isUserInCTRSegment = systemStorage.getBoolean("fads_banner_ctr_applied")
                LogManager.writeLogs("BANNER_CTR_PROTECTION: case when maxDaysAfterApply is on: %s", isUserInCTRSegment)
                isUserInCTRSegment
            }
        }
        return false
    }

    /**
     * Public entry that emits the "ctrDefined" event. It does not write the segment flag or date
     * itself.
     */
    fun trackCaseWhenUserDefinedCTRSegment(
        fAdsApplovinMaxListener: FAdsApplovinMaxListener,
        adUnit: String?,
    ) {
        trackCTRSegmentEvent(fAdsApplovinMaxListener, adUnit, "ctrDefined")
    }

    // Check if we have thresholds according to configs.
    private fun checkThresholdsAchieved(ctrRate: BigDecimal, quickReturnRate: BigDecimal): Boolean {
        val ctrPercentageConf = getValueCTRPercentageFromConfig()
        val quickReturnClickPercentageConf = getValueQuickReturnClickPercentageFromConfig()
        // Both comparisons are inclusive. Because calculateRate never returns a negative value, a
        // threshold missing from config (read as zero) always counts as met.
        val isCTRRateThreshold = ctrRate >= ctrPercentageConf
        val isQuickReturnRateThreshold = quickReturnRate >= quickReturnClickPercentageConf
        val isThresholdsAchieved = isCTRRateThreshold && isQuickReturnRateThreshold
        if (fAdsParams.isLog) {
            LogManager.writeLogs(
                "BANNER_CTR_PROTECTION: checkThresholdsAchieved: " +
                    "ctrPercentageConf: %s, quickReturnClickPercentageConf: %s, \n " +
                    " userCtrRate: %s, isCTRRateThreshold: %s, isQuickReturnRateThreshold: %s | userQuickReturnRate: %s",
                ctrPercentageConf.toPlainString(),
                quickReturnClickPercentageConf.toPlainString(),
                ctrRate,
                isCTRRateThreshold,
                isQuickReturnRateThreshold,
                quickReturnRate
            )
        }
        return isThresholdsAchieved
    }

    // Calculate CTR Rate
    private fun calculateCTRRate(clicks: Long, impressions: Long): BigDecimal {
        val ctrRate = calculateRate(clicks, impressions)
        if (fAdsParams.isLog) {
            LogManager.writeLogs(
                "BANNER_CTR_PROTECTION: calculateCTRRate is: %s, ( clicks: %s / impressions: %s )",
                ctrRate.toPlainString(),
                clicks,
                impressions
            )
        }
        return ctrRate
    }

    // Calculate Quick Return
    private fun calculateQuickReturnRate(quickReturns: Long, clicks: Long): BigDecimal {
        val quickRate = calculateRate(quickReturns, clicks)
        LogManager.writeLogs("BANNER_CTR_PROTECTION: calculateQuickReturnRate: %s, quickReturns: %s / clicks: %s", quickRate.toPlainString(), quickReturns, clicks)
        return quickRate
    }

    /**
     * Returns zero whenever either value is zero or negative, so there is never a division by
     * zero; 3 clicks on 0 impressions, or 0 clicks on 200 impressions, both give 0. Otherwise
     * divide(BigDecimal, RoundingMode) keeps the numerator's scale and rounds HALF_EVEN.
     */
    private fun calculateRate(numerator: Long, denominator: Long): BigDecimal {
        val rate = if (denominator > 0 && numerator > 0) {
            numerator.toBigDecimalRoundModeOrDefault()
                .divide(
                    denominator.toBigDecimalRoundModeOrDefault(),
                    RoundingMode.HALF_EVEN
                )
        } else {
            BigDecimal.ZERO
        }
        return rate
    }

    private fun getMetricsSinceFeatureLaunchForLastNDays(maxDaysCheck: Long): Map<String, Long> {
        val millis: Long = fAdsDateTimeManager.timeInMillis()
        val singleDayMillis: Long = TimeUnit.DAYS.toMillis(1)
        // Subtracts whole days of milliseconds from the current instant. The range walk then
        // truncates this to its calendar day.
        val thresholdTime = millis - singleDayMillis * maxDaysCheck

        val impressions =
            retrieveAndSumMetricsWithinDateRange("fads_banner_ctr_impression_", thresholdTime)
        val clicks =
            retrieveAndSumMetricsWithinDateRange("fads_banner_ctr_click_", thresholdTime)
        val quickReturns =
            retrieveAndSumMetricsWithinDateRange("fads_banner_ctr_quick_return_click_", thresholdTime)
        val metricsMap = mapOf(
            "fads_banner_ctr_impressions" to impressions,
            "fads_banner_ctr_clicks" to clicks,
            "fads_banner_ctr_quick_returns" to quickReturns
        )
        if (fAdsParams.isLog) {
            LogManager.writeLogs(
                "BANNER_CTR_PROTECTION: getMetricsSinceFeatureLaunchForLastNDays: " +
                    "thresholdTime: %s, current time: %s, maxDaysCheck: %s, \n data for maxDaysCheck days on disk: %s",
                fAdsDateTimeManager.formatDateViaDMMYYYY(thresholdTime, "dd_MM_yyyy"),
                fAdsDateTimeManager.formatDateViaDMMYYYY(fAdsDateTimeManager.timeInMillis(), "dd_MM_yyyy"),
                maxDaysCheck,
                metricsMap.mergeItemsInString()
            )
        }
        return metricsMap
    }

    /**
     * A key missing from the map reads as 0, which calculateRate turns into a zero rate.
     */
    private fun getMetricsValues(metrics: Map<String, Long>): Triple<Long, Long, Long> {
        val impressions = metrics["fads_banner_ctr_impressions"] ?: 0L
        val clicks = metrics["fads_banner_ctr_clicks"] ?: 0L
        val quickReturns = metrics["fads_banner_ctr_quick_returns"] ?: 0L
        return Triple(impressions, clicks, quickReturns)
    }

    // =============================================================================================
    //      Check case when user left CTR segment automatically by the library
    // =============================================================================================
    private fun isMaxDaysAfterApplyThresholdAchieved(): Boolean {
        val maxDaysAfterApply = getValueMaxDaysAfterApplyFromConfig()
        val dateWhenUserGotInSegment = getDateWhenUserGotInSegment()
        // Both values must be positive. A zero date means the segment date was never stored or was
        // cleared on leaving, and a non-positive maxDaysAfterApply switches this expiry check off.
        if (maxDaysAfterApply > 0 && dateWhenUserGotInSegment > 0) {
            // For example, entering the segment on day D with maxDaysAfterApply 7 gives
            // maxApplyDate D+7. Expiry counts from that day onward.
            val maxApplyDate = fAdsDateTimeManager.addDaysToDate(
                date = dateWhenUserGotInSegment,
                interval = maxDaysAfterApply
            )
            val currentDate = fAdsDateTimeManager.currentDate()
            // Calendar.after and equals return false for a null argument, so a null maxApplyDate
            // yields false rather than an exception.
            val isMaxDaysAfterApplyThresholdAchieved =
                currentDate.after(maxApplyDate) || currentDate == maxApplyDate
            if (fAdsParams.isLog) {
                LogManager.writeLogs(
                    "BANNER_CTR_PROTECTION: isMaxDaysAfterApplyThresholdAchieved: %s, \n" +
                        " | maxDaysAfterApply: %s,  \n" +
                        " | currentDate: %s,  \n" +
                        " | maxApplyDate: %s \n" +
                        " | dateWhenUserGotInSegment = dateWhenUserGotInSegment + maxDaysAfterApply: %s",
                    isMaxDaysAfterApplyThresholdAchieved,
                    maxDaysAfterApply,
                    fAdsDateTimeManager.formatDateViaDMMYYYY(currentDate, "dd_MM_yyyy"),
                    maxApplyDate?.let { date ->
                        fAdsDateTimeManager.formatDateViaDMMYYYY(
                            date,
                            "dd_MM_yyyy"
                        )
                    } ?: "error, maxApplyDate is null",
                    fAdsDateTimeManager.formatDateViaDMMYYYY(dateWhenUserGotInSegment, "dd_MM_yyyy")
                )
            }
            return isMaxDaysAfterApplyThresholdAchieved
        }
        // if maxApplyDays are not set or wrong then don't track this case
        return false
    }

    // =============================================================================================
    //      Helpful functions
    // =============================================================================================
    private fun isImpressionsThreshold(impressions: Long): Boolean {
        return impressions >= getValueCntImpressionFromConfig()
    }

    /**
     * Returns 0 for a missing launch time instead of measuring from the epoch.
     */
    private fun calculateDifferenceInDaysBetweenLaunchDate(currentTime: Long, featureLaunchDate: Long): Long {
        var differenceInDays: Long = 0L
        if (featureLaunchDate > 0) {
            differenceInDays =
                fAdsDateTimeManager.daysBetweenMillisecondsRoundedUp(currentTime, featureLaunchDate)
            printLogsForCalculateDifferenceInDaysBetweenLaunchDate(currentTime, featureLaunchDate)
        }
        return differenceInDays
    }

    private fun isThresholdImpressionsOrApplyAfterDays(impressions: Long, differenceInDays: Long): Boolean {
        val isImpressionsThreshold = isImpressionsThreshold(impressions)
        val isDifferenceInDaysThreshold = differenceInDays >= getValueApplyAfterDaysFromConfig()
        val isThreshold = isImpressionsThreshold || isDifferenceInDaysThreshold
        printLogsForIsThresholdImpressionsOrApplyAfterDays(
            isThreshold,
            impressions,
            isImpressionsThreshold,
            isDifferenceInDaysThreshold,
            differenceInDays
        )
        return isThreshold
    }

    private fun printLogsForCalculateDifferenceInDaysBetweenLaunchDate(currentTime: Long, featureLaunchDate: Long) {
        if (fAdsParams.isLog) {
            LogManager.writeLogs(
                "BANNER_CTR_PROTECTION: calculateDifferenceInDaysBetweenLaunchDate: currentTime: %s, featureLaunchDate: %s",
                fAdsDateTimeManager.formatDateViaDMMYYYY(currentTime, "dd_MM_yyyy"),
                fAdsDateTimeManager.formatDateViaDMMYYYY(featureLaunchDate, "dd_MM_yyyy")
            )
        }
    }

    private fun printLogsForIsThresholdImpressionsOrApplyAfterDays(
        isThreshold: Boolean,
        impressions: Long,
        isImpressionsThreshold: Boolean,
        isDifferenceInDaysThreshold: Boolean,
        differenceInDays: Long,
    ) {
        if (fAdsParams.isLog) {
            LogManager.writeLogs(
                "BANNER_CTR_PROTECTION: printLogsForIsThresholdImpressionsOrApplyAfterDays: " +
                    " \n | (isImpressionsThreshold || isDifferenceInDaysThreshold), isThreshold: %s , " +
                    " \n | (impressions >= getValueCntImpressionFromConfig), isImpressionsThreshold: %s, \n" +
                    " | all Impressions on disk: %s " +
                    " \n | (differenceInDays >= getValueApplyAfterDaysFromConfig()), " +
                    "isDifferenceInDaysThreshold: %s, \n" +
                    " | differenceInDays: %s, getValueApplyAfterDaysFromConfig: %s",
                isThreshold,
                isImpressionsThreshold,
                impressions,
                isDifferenceInDaysThreshold,
                differenceInDays,
                getValueApplyAfterDaysFromConfig()
            )
        }
    }

    private fun isFeatureDisabled(): Boolean {
        return !featureFlagProvider.isFeatureEnabled(FeatureFlags.IS_CLICK_TREATMENT_FOR_BANNER)
    }

    private fun logFeatureDisabled() {
        LogManager.writeLogs("BANNER_CTR_PROTECTION: feature is disabled.")
    }

    /**
     * Clamps any non-positive stored value to 0, so callers can use "> 0" to mean "a launch time
     * is stored".
     */
    fun getFeatureLaunchTimeFromDisk(): Long {
        return systemStorage.getLong("fads_banner_ctr_launch_date")
            .run { if (this <= 0) 0L else this }
    }

    /**
     * Reads the date trackCaseWhenUserLeftCTRSegment resets to 0. A non-positive value is
     * normalized to 0, which isMaxDaysAfterApplyThresholdAchieved treats as unset.
     */
    fun getDateWhenUserGotInSegment(): Long {
        return systemStorage.getLong("fads_banner_ctr_applied_date")
            .run { if (this <= 0) 0L else this }
    }

    /**
     * Sums one stored string per calendar day, inclusive at both ends. If today is day 10 and the
     * threshold falls on day 8, it reads the keys for days 10, 9 and 8.
     */
    private fun retrieveAndSumMetricsWithinDateRange(prefix: String, thresholdTime: Long): Long {
        val metricValues = mutableListOf<Long>()

        // Both calendars are normalized to the start of their day, so the loop compares days
        // rather than instants, and the range includes a threshold day that began earlier than the
        // threshold time.
        val currentCalendar = fAdsDateTimeManager.currentDate().also {
            fAdsDateTimeManager.resetTimeToStartOfDay(it.timeInMillis, it)
        }
        val thresholdCalendar = fAdsDateTimeManager.currentDate().also {
            fAdsDateTimeManager.resetTimeToStartOfDay(thresholdTime, it)
        }

        // Walk back day by day from today to the threshold day, summing the stored daily values
        while (!currentCalendar.before(thresholdCalendar) || currentCalendar == thresholdCalendar) {
            // Keys are the prefix followed by the date in dd_MM_yyyy form, so each metric and day
            // has its own storage entry.
            val key = "$prefix${fAdsDateTimeManager.formatDateViaDMMYYYY(currentCalendar, "dd_MM_yyyy")}"
            val metricValue = systemStorage.getString(key)
            // Days with no stored value add nothing. A stored value that is not a whole number
            // makes toLong throw NumberFormatException and aborts the whole evaluation.
            if (metricValue.isNotNullNotBlankNotEmpty()) {
                metricValues.add(metricValue.toLong())
                LogManager.writeLogs("BANNER_CTR_PROTECTION: get metrics for a period of time: %s, %s", key, metricValue)
            }
            // Steps backwards one day per pass. The loop ends once the day falls before the
            // threshold day.
            currentCalendar.add(Calendar.DATE, -1)
        }
        return metricValues.sum()
    }

    private fun trackCaseWhenUserLeftCTRSegment(
        listener: FAdsApplovinMaxListener?,
        adUnit: String?,
    ) {
        if (fAdsParams.isLog) {
            LogManager.writeLogs("BANNER_CTR_PROTECTION: trackCaseWhenUserLeftCTRSegment: %s", fAdsDateTimeManager.formatDateViaDMMYYYY(fAdsDateTimeManager.timeInMillis(), "dd_MM_yyyy"))
        }
        // Clears both the flag and the segment date, so on later calls the expiry check sees a
        // zero date and the stored-flag fallback returns false.
        systemStorage.saveBoolean("fads_banner_ctr_applied", false)
        systemStorage.saveLong("fads_banner_ctr_applied_date", 0)
        trackCTRSegmentEvent(listener, adUnit, "ctrLeft")
    }

    private fun trackCTRSegmentEvent(listener: FAdsApplovinMaxListener?, adUnit: String?, event: String) {
        // With no listener, nothing is sent.
        listener?.let {
            val params = HashMap<String, String>()
            params["event"] = event
            // A null ad unit is sent as an empty string, since the params map holds only non-null
            // strings.
            params["adUnit"] = adUnit ?: ""
            params["connection"] = FAdsConnectivity.getConnectionName(null, false)
            FAdsUtils.setMediationVersionV3(params)
            listener.FAdsEvent(
                "ad_sdk_data",
                params,
                EventLevel.DEFAULT.level()
            )
        }
    }

    /**
     * A missing value or one of 0 or less is replaced by KEY_CTR_DEFAULT_MAX_DAYS_CHECK, so the
     * metrics window never runs forward or spans just today by misconfiguration.
     */
    private fun getValueMaxDaysCheckFromConfig(): Long {
        return (
            fAdsParams.fAdsClickTreatmentModel?.maxDaysCheck
                ?: KEY_CTR_DEFAULT_MAX_DAYS_CHECK
            ).run {
            if (this > 0) {
                this
            } else {
                KEY_CTR_DEFAULT_MAX_DAYS_CHECK
            }
        }
    }

    private fun getValueMaxDaysAfterApplyFromConfig(): Long {
        // No positivity check here; isMaxDaysAfterApplyThresholdAchieved ignores values of 0 or
        // less.
        return fAdsParams.fAdsClickTreatmentModel?.maxDaysAfterApply ?: KEY_CTR_DEFAULT_MAX_DAYS_AFTER_APPLY
    }

    private fun getValueCntImpressionFromConfig(): Long {
        return fAdsParams.fAdsClickTreatmentModel?.cntImpressions
            ?: KEY_CTR_DEFAULT_CNT_IMPRESSIONS
    }

    private fun getValueApplyAfterDaysFromConfig(): Long {
        return fAdsParams.fAdsClickTreatmentModel?.applyAfterDays
            ?: KEY_CTR_DEFAULT_APPLY_AFTER_DAYS
    }

    /**
     * Builds the BigDecimal from the value's string form and falls back to zero when the model or
     * field is null, which makes the quick-return condition always pass.
     */
    private fun getValueQuickReturnClickPercentageFromConfig(): BigDecimal {
        return fAdsParams.fAdsClickTreatmentModel?.quickReturnClickPercentage?.run {
            BigDecimal(this.toString())
        } ?: BigDecimal.ZERO
    }

    /**
     * Same conversion as the quick-return threshold. A missing ctrPercentage becomes zero, so any
     * rate meets the CTR condition.
     */
    private fun getValueCTRPercentageFromConfig(): BigDecimal {
        return fAdsParams.fAdsClickTreatmentModel?.ctrPercentage?.run {
            BigDecimal(this.toString())
        } ?: BigDecimal.ZERO
    }

}
