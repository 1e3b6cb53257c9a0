/*
 * Decides whether a banner click-treatment segment applies, using daily impression, click and
 * quick-return counters stored in KeyValueStore under a metric prefix plus a dd_MM_yyyy date.
 * checkAndApply is the entry point. It checks the feature flag, then an eligibility gate based on
 * total impressions since the stored launch date or on days since launch. It then computes CTR and
 * quick-return rates over the last maxDaysCheck days and compares them with the configured
 * percentages. The stored applied flag and applied date decide whether a user who misses the rates
 * stays in the segment or is removed and reported with a ctrLeft event.
 */
package jaldavik

import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.KeyValueStore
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
import java.math.MathContext
import java.util.Calendar

/**
 * Holds no state of its own; every decision is recomputed from storage, config and the clock on
 * each call, so results change as counters, stored dates and the current day change.
 */
class BannerCtrpAdUnitEvaluator(
    private val fAdsParams: FAdsParams,
    private val featureFlagProvider: FeatureChecker,
    private val systemStorage: KeyValueStore,
    private val fAdsDateTimeProvider: DateTimeProvider,

) {
    /**
     * Returns false with no storage writes while the feature is off or the gate is not met. Inside
     * the gate, meeting both rates gives true. Missing them removes the user only when
     * isMaxDaysAfterApplyReached holds; otherwise the stored applied flag is returned, so a user
     * already in the segment stays in it until the max-days window ends.
     */
    fun checkAndApply(listener: FAdsApplovinMaxListener?): Boolean {
        if (isBannerTreatmentDisabled()) {
            logFeatureDisabled()
            return false
        }

        // A missing or non-positive stored launch date reads as 0, which also makes
        // daysSinceLaunch return 0.
        val launchDate = getLaunchDate()
        val daysSinceFirstLaunch = daysSinceLaunch(fAdsDateTimeProvider.now(), launchDate)

        // The gate sums impressions from the launch date up to today, while the rates below use
        // only the last maxDaysCheck days, so the two impression counts can differ.
        if (isThresholdReached( getMetricsSum("fads_banner_ctr_impression_", launchDate), daysSinceFirstLaunch)) {
            val (impressions, clicks, quickReturns) =
                getMetricsSinceLaunch(getMaxDaysCheckFromConfig()).toMetricsTriple()

            val ctr = calculateCtrRate(clicks, impressions)
            val quickReturnRate = calculateQuickReturnRate(quickReturns, clicks)

            return when {
                thresholdsAchieved(ctr, quickReturnRate) -> true
                // Reached only when the rates miss their thresholds; leaving clears the stored
                // flag and applied date, so a later entry starts a new applied date.
                isMaxDaysAfterApplyReached() -> {
                    handleUserLeftSegment(listener, fAdsParams.fAdsClickTreatmentModel?.adUnit)
                    false
                }

                else -> {
                    // No max-days limit is hit or configured, so the earlier stored applied flag
                    // decides; it is false for users never placed in the segment.
                    val applied = systemStorage.getBoolean("fads_banner_ctr_applied")
                    DebugLog.writeLog("BANNER_CTR_PROTECTION: case when maxDaysAfterApply is on: %s", applied)
                    applied
                }
            }
        }
        return false
    }

    /**
     * Compares the given value with cntImpressions from config (default 360); isThresholdReached
     * passes the impression total here, so 360 impressions pass and 359 do not.
     */
    fun isMaxDaysCheckReached( differenceInDays: Long): Boolean {
        return differenceInDays >= getValueCntImpressionFromConfig()
    }

    /**
     * Either condition is enough: with defaults, 400 impressions after two days pass, as do 10
     * impressions after 7 days, while 100 impressions after 3 days do not.
     */
    fun isThresholdReached( impressions: Long, differenceInDays: Long): Boolean {
        val isImpressionsThreshold = isMaxDaysCheckReached(impressions)
        val isDifferenceInDaysThreshold = differenceInDays >= getValueApplyAfterDaysFromConfig()
        val isThreshold = isImpressionsThreshold || isDifferenceInDaysThreshold
        logThresholdState(isThreshold, impressions, isImpressionsThreshold, isDifferenceInDaysThreshold, differenceInDays)

        return isThreshold

    }

    /**
     * Falls back to 360 when the model or its value is null; a configured 0 or less lets every
     * impression total pass.
     */
    fun getValueCntImpressionFromConfig() : Long {
        return (fAdsParams.fAdsClickTreatmentModel?.cntImpressions ?: 360L)
    }

    /**
     * Falls back to 7 days; a configured 0 or less lets the day condition pass even with no stored
     * launch date.
     */
    fun getValueApplyAfterDaysFromConfig() : Long {
        return (fAdsParams.fAdsClickTreatmentModel?.applyAfterDays ?: 7L)
    }

    fun logThresholdState(isThreshold: Boolean,
                                  impressions: Long,
                                  isImpressionsThreshold: Boolean,
                                  isDifferenceInDaysThreshold: Boolean,
                                  differenceInDays: Long
    ){
        if (fAdsParams.isLog()) {
            val differenceInDaysConfig = getValueApplyAfterDaysFromConfig()
            DebugLog.writeLog(
                "BANNER_CTR_PROTECTION: printLogsForIsThresholdImpressionsOrApplyAfterDays:  \n " +
                "| (isImpressionsThreshold || isDifferenceInDaysThreshold), isThreshold: %s ,  \n " +
                "| (impressions >= getValueCntImpressionFromConfig), isImpressionsThreshold: %s, \n " +
                        "| all Impressions on disk: %s  \n " +
                        "| (differenceInDays >= getValueApplyAfterDaysFromConfig()), " +
                        "isDifferenceInDaysThreshold: %s, \n " +
                        "| differenceInDays: %s, getValueApplyAfterDaysFromConfig: %s",
                isThreshold,
                isImpressionsThreshold,
                impressions,
                isDifferenceInDaysThreshold,
                differenceInDays,
                differenceInDaysConfig
                )
        }
    }


    /**
     * Clicks over impressions, e.g. 3 clicks over 400 impressions gives 0.0075; zero or negative
     * inputs give 0 through divideRate.
     */
    fun calculateCtrRate(clicks: Long, impressions: Long): BigDecimal {
        val ctr = divideRate(clicks, impressions)
        if (fAdsParams.isLog()) {
            DebugLog.writeLog("BANNER_CTR_PROTECTION: calculateCTRRate is: %s, " +
                    "( clicks: %s / impressions: %s )",
                ctr.toPlainString(),
                clicks, impressions
            )
        }
        return ctr
    }

    /**
     * Share of clicks followed by a quick return, e.g. 2 quick returns over 3 clicks gives
     * 0.6666666666666667; no clicks gives 0. Unlike the CTR, this logs without checking isLog.
     */
    fun calculateQuickReturnRate(quickReturns: Long, clicks: Long): BigDecimal {
        val quickReturnRate = divideRate(quickReturns, clicks)
        DebugLog.writeLog(
            "BANNER_CTR_PROTECTION: calculateQuickReturnRate: %s, quickReturns: %s / clicks: %s",
            quickReturnRate.toPlainString(),
            quickReturns, clicks
        )
        return quickReturnRate
    }

    /**
     * The window start is now minus maxDaysCheck whole days of 86,400,000 ms, e.g. 7 days puts it
     * 604,800,000 ms back; each counter is then summed from today's key back to that start.
     */
    fun getMetricsSinceLaunch(maxDaysCheck: Long): Map<String, Long> {
        val thresholdTime = fAdsDateTimeProvider.now().minus(86_400_000L * maxDaysCheck)
        val impressions = getMetricsSum("fads_banner_ctr_impression_", thresholdTime)
        val clicks = getMetricsSum("fads_banner_ctr_click_", thresholdTime)
        val quickReturns = getMetricsSum("fads_banner_ctr_quick_return_click_", thresholdTime)

        val data = mapOf(
            "fads_banner_ctr_impressions" to impressions,
            "fads_banner_ctr_clicks" to clicks,
            "fads_banner_ctr_quick_returns" to quickReturns
        )

        if (fAdsParams.isLog()) {
            DebugLog.writeLog(
                "BANNER_CTR_PROTECTION: getMetricsSinceFeatureLaunchForLastNDays: " +
                "thresholdTime: %s, current time: %s, maxDaysCheck: %s, \n " +
                        "data for maxDaysCheck days on disk: %s",
                fAdsDateTimeProvider.formatTimestampWithPattern(thresholdTime, "dd_MM_yyyy"),
                fAdsDateTimeProvider.formatTimestampWithPattern(fAdsDateTimeProvider.now(), "dd_MM_yyyy"),
                maxDaysCheck,
                data.mapToString()
            )
        }

        return data
    }

    /**
     * Missing map entries read as 0, so a map without one of the three keys still yields a full
     * triple.
     */
    fun Map<String, Long>.toMetricsTriple(): Triple<Long, Long, Long> {
        val imp = this["fads_banner_ctr_impressions"] ?: 0L
        val click = this["fads_banner_ctr_clicks"] ?: 0L
        val quick = this["fads_banner_ctr_quick_returns"] ?: 0L
        return Triple(imp, click, quick)
    }

    /**
     * Both rates must reach their thresholds. The >= uses compareTo, so 0.50 and 0.5 count as
     * equal. With no configured percentage the threshold is 0, which any rate meets, including the
     * 0 that divideRate returns for empty counters.
     */
    fun thresholdsAchieved(ctrRate: BigDecimal, quickReturnRate: BigDecimal): Boolean {
        val ctrPercentageConf = getCtrPercentageConf()
        val quickReturnClickPercentageConf = getQuickReturnRateConf()
        val isCTRRateThreshold = ctrRate >= ctrPercentageConf
        val isQuickReturnRateThreshold = quickReturnRate >= quickReturnClickPercentageConf
        val checkThresholdsAchieved = isCTRRateThreshold && isQuickReturnRateThreshold

        if (fAdsParams.isLog()) {
            DebugLog.writeLog("BANNER_CTR_PROTECTION: checkThresholdsAchieved: " +
                    "ctrPercentageConf: %s, quickReturnClickPercentageConf: %s, \n  " +
                    "userCtrRate: %s, isCTRRateThreshold: %s, isQuickReturnRateThreshold: %s | userQuickReturnRate: %s",
                ctrPercentageConf.toPlainString(),
                quickReturnClickPercentageConf.toPlainString(),
                ctrRate,
                isCTRRateThreshold,
                isQuickReturnRateThreshold,
                quickReturnRate
            )
        }

        return checkThresholdsAchieved
    }

    /**
     * Non-positive stored values become 0, which the rest of the code treats as no launch date.
     */
    fun getLaunchDate() : Long {
        val launchDate = systemStorage.getLong("fads_banner_ctr_launch_date")
        return if (launchDate <= 0) 0 else launchDate
    }

    /**
     * The diffMillis result is returned unchanged and checkAndApply compares it with
     * applyAfterDays; with no launch date the result is 0.
     */
    fun daysSinceLaunch(curentTime: Long, featureLaunchDate: Long): Long {
        if (featureLaunchDate <= 0) return 0
        val difference = fAdsDateTimeProvider.diffMillis(curentTime, featureLaunchDate)
        // just print logs
        logDaysBetweenLaunch(curentTime, featureLaunchDate)
        return difference
    }

    fun logDaysBetweenLaunch(currentTime: Long, featureLaunchDate: Long){
        if (fAdsParams.isLog()) {
            DebugLog.writeLog(
                "BANNER_CTR_PROTECTION: calculateDifferenceInDaysBetweenLaunchDate: currentTime: %s, featureLaunchDate: %s",
                fAdsDateTimeProvider.formatTimestampWithPattern(currentTime, "dd_MM_yyyy"),
                fAdsDateTimeProvider.formatTimestampWithPattern(featureLaunchDate, "dd_MM_yyyy"),

                )
        }
    }

    /**
     * Walks backwards from today while the day calendar is not before the start calendar. If both
     * calendars carry the same time of day, a start three days back reads four keys. Days with no
     * value or a blank one are skipped, and no stored days gives 0. A value that toLong cannot
     * parse throws NumberFormatException out of this method.
     */
    fun getMetricsSum(keyMetricName: String, createDateInMillis: Long): Long {
        val segmentValues = mutableListOf<Long>()
        val currentCal = fAdsDateTimeProvider.calendarNow().also {
            fAdsDateTimeProvider.setTimestamp(it.timeInMillis, it)
        }
        val launchCalendar = fAdsDateTimeProvider.calendarNow().also {
            fAdsDateTimeProvider.setTimestamp(createDateInMillis, it)
        }

        // sum the daily values from today back to the start date, both days included
        while (currentCal.before(launchCalendar) == false || currentCal == launchCalendar) {
            val date: String = fAdsDateTimeProvider.formatCalendar(currentCal, "dd_MM_yyyy")
            val key: String = keyMetricName + date
            systemStorage.getString(key)?.takeIf { it.isNotBlank() }?.let { raw ->
                segmentValues += raw.toLong()
                DebugLog.writeLog(
                    "BANNER_CTR_PROTECTION: get metrics for a period of time: %s, %s",
                    key, raw)
            }
            // One storage read per calendar day, so a start date far in the past means a long
            // loop.
            currentCal.add(Calendar.DATE, -1)
        }
        return segmentValues.sum()
    }

    /**
     * True only when maxDaysAfterApply and the applied date are both positive and today is at or
     * after the calendar that buildCalendar returns. A null calendar gives false, since
     * Calendar.after returns false for a non-Calendar argument and the equality test fails.
     */
    fun isMaxDaysAfterApplyReached(): Boolean {

        val maxDays = getMaxDaysAfterApplyFromConfig()
        val dateWhenUserGotInSegment = getAppliedDate()
        var maxDaysAfterApplyThresholdAchieved = false
        if (maxDays > 0 && dateWhenUserGotInSegment > 0) {
            val maxApplyDate = fAdsDateTimeProvider.buildCalendar(dateWhenUserGotInSegment, maxDays)
            val currentDate = fAdsDateTimeProvider.calendarNow()
            val conditionResult = currentDate.after(maxApplyDate) || (currentDate == maxApplyDate)
            maxDaysAfterApplyThresholdAchieved = conditionResult
            if (fAdsParams.isLog()) {
                DebugLog.writeLog(
                    "BANNER_CTR_PROTECTION: isMaxDaysAfterApplyThresholdAchieved: %s, \n " +
                    "| maxDaysAfterApply: %s,  \n " +
                    "| currentDate: %s,  \n " +
                    "| maxApplyDate: %s \n " +
                    "| dateWhenUserGotInSegment = dateWhenUserGotInSegment + maxDaysAfterApply: %s",
                    maxDaysAfterApplyThresholdAchieved,
                    maxDays,
                    fAdsDateTimeProvider.formatCalendar(currentDate, "dd_MM_yyyy"),
                    maxApplyDate?.let {fAdsDateTimeProvider.formatCalendar(it, "dd_MM_yyyy") } ?: "error, maxApplyDate is null",
                    fAdsDateTimeProvider.formatTimestampWithPattern(dateWhenUserGotInSegment, "dd_MM_yyyy"),
                )
            }
        }
        return maxDaysAfterApplyThresholdAchieved
    }

    /**
     * The default 0 switches the max-days check off, so users in the segment are never removed by
     * it.
     */
    fun getMaxDaysAfterApplyFromConfig() : Long {
        return fAdsParams.fAdsClickTreatmentModel?.maxDaysAfterApply ?: 0L
    }

    /**
     * Parsing the value's string form keeps its printed decimal digits; a missing value gives 0.
     */
    fun getCtrPercentageConf(): BigDecimal {
        val value =  fAdsParams.fAdsClickTreatmentModel?.ctrPercentage
        return if (value != null) BigDecimal(value.toString()) else BigDecimal.ZERO
    }

    fun getQuickReturnRateConf(): BigDecimal {
        val value = fAdsParams.fAdsClickTreatmentModel?.quickReturnClickPercentage
        return if (value != null) BigDecimal(value.toString()) else BigDecimal.ZERO
    }



    fun isBannerTreatmentDisabled(): Boolean = !featureFlagProvider.isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER)


    /**
     * Written by storeSegmentDate and reset to 0 by handleUserLeftSegment; non-positive values
     * read as 0.
     */
    fun getAppliedDate() : Long {
        val appliedDate = systemStorage.getLong("fads_banner_ctr_applied_date")
        return if (appliedDate <= 0) 0 else appliedDate
    }


    /**
     * The window is at least one day: a missing, zero or negative maxDaysCheck all become 7.
     */
    fun getMaxDaysCheckFromConfig() : Long {
        val windowDays = fAdsParams.fAdsClickTreatmentModel?.maxDaysCheck ?: 7L
        return if (windowDays > 0) windowDays else 7L
    }

    /**
     * Resets the stored flag to false and the applied date to 0, so storeSegmentDate writes a
     * fresh date on the next entry, then reports ctrLeft; with a null listener only the reset
     * happens.
     */
    fun handleUserLeftSegment(listener: FAdsApplovinMaxListener?, adUnit: String?) {
        if (fAdsParams.isLog()) {
            val date = fAdsDateTimeProvider.formatTimestampWithPattern(fAdsDateTimeProvider.now(), "dd_MM_yyyy")
            DebugLog.writeLog(
                "BANNER_CTR_PROTECTION: trackCaseWhenUserLeftCTRSegment: %s", date)
        }

        systemStorage.setBoolean("fads_banner_ctr_applied", false)
        systemStorage.setLong("fads_banner_ctr_applied_date", 0)
        sendCtrEvent(listener, adUnit, "ctrLeft")

    }

    fun logFeatureDisabled() {
        DebugLog.writeLog("BANNER_CTR_PROTECTION: feature is disabled.")
    }

     /**
      * Returns 0 unless both values are positive, which also rules out dividing by zero; otherwise
      * divides at 16 significant digits with half-even rounding.
      */
     fun divideRate(numerator: Long, denominator: Long): BigDecimal {
        return if (denominator > 0 && numerator > 0) numerator.toBigDecimal().divide(
            denominator.toBigDecimal(), MathContext.DECIMAL64)
        else BigDecimal.ZERO
    }

     fun notifyCtrDefined(fAdsApplovinMaxListener: FAdsApplovinMaxListener, adUnit: String?) {
        sendCtrEvent(fAdsApplovinMaxListener, adUnit, "ctrDefined")

    }

    /**
     * Sends an ad_sdk_data event with the action, the ad unit (empty when null), the connection
     * type and the mediation fields added by putMediation; nothing is sent without a listener.
     */
    fun sendCtrEvent(listener: FAdsApplovinMaxListener?, adUnit: String?, action: String) {
        listener?.let {
            val params = HashMap<String, String>()
            params["event"] = action
            params["adUnit"] = adUnit.orEmpty()
            params["connection"] = NetworkState.getConnectionType(null, false)
            FAdsConfigUtils.putMediation(params)
            it.FAdsEvent(
                "ad_sdk_data",
                params,
                FAdsEventPriority.DEFAULT.value
            )
        }
    }

}
