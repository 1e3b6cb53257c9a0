package com.almedex.applovinmax.feature.reporting

import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.FadsSystemStorage
import com.almedex.applovinmax.FadsTaskExecutor
import com.almedex.applovinmax.bigDecimalOrDefault
import com.almedex.applovinmax.logs.LogManager
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Tracks a running revenue total on disk for one reporting type and sends events once it reaches a
 * configured threshold, then at each step above it. All state lives in systemStorage under the
 * abstract keys, so two subclasses need distinct keys to keep separate totals.
 */
internal abstract class FadsUserReporting(
    private val taskExecutor: FadsTaskExecutor,
    private val systemStorage: FadsSystemStorage,
    private val fAdsParams: FAdsParams,
    private val type: String
) {
    protected var fAdsListener: FAdsApplovinMaxListener? = null

    @Synchronized
    fun setUpListener(fAdsListener: FAdsApplovinMaxListener?) {
        this.fAdsListener = fAdsListener
    }


    /**
     * Accepts revenue.
     * All current revenue will be added to disk storage.
     */
    fun storeRevenue(revenue: String?, impressionData: HashMap<String, String>) {
        taskExecutor.runOnBackgroundThread {
            try {
                // A null revenue counts as zero. Text that isn't a number throws
                // NumberFormatException, which is caught below, and nothing is stored.
                val comparableValue: BigDecimal = if (revenue != null) BigDecimal(revenue) else BigDecimal.ZERO
                // Negative revenue is logged and dropped without touching the stored total. Zero
                // still passes and can re-run the comparison if the total is already positive.
                if (comparableValue.compareTo(BigDecimal.ZERO) >= 0) {
                    LogManager.writeLogs("Calculating $type, -------- an event revenue: %s ", comparableValue)
                    // The total is persisted here, before any event is sent, so it still counts if
                    // sending fails later.
                    val newRevenueFromCache: BigDecimal = readUserCurrentRevenue(comparableValue)
                    LogManager.writeLogs("Calculating $type, newRevenueFromCache: %s ", newRevenueFromCache)
                    if (newRevenueFromCache.compareTo(BigDecimal.ZERO) > 0) {
                        preparingUserValueBeforeCompare(
                            revenueFromCache = newRevenueFromCache,
                            thresholdValue = getThresholdValue(),
                            map = impressionData
                        )
                    }
                } else {
                    LogManager.writeLogs("Calculating $type, -------- an event revenue error: %s ", comparableValue)
                }
            } catch (e: Exception) {
                // Exception does not cover Error, so the three linkage errors are caught on their
                // own; any other Error leaves the task.
                LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (e: NoSuchMethodError) {
                LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (e: NoSuchFieldError) {
                LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
            }  catch (e: NoClassDefFoundError) {
                LogManager.writeLogs("tryThreadSafety error: %s ", e.localizedMessage)
            }
        }
    }

    /**
     * Retrieves raw vales from config
     */

    abstract val threshold: Double

    abstract val step: Double

    abstract fun getLTV2UserValue(): Double


    /**
     * Here define to send or not events by difference between threshold.
     * If need to send events by every step during exceed threshold compare eventValue with revenues between.
     */
    abstract fun isNeedSeparateEveryStepsInEvents(): Boolean


    /**
     * Logic of saving data based on constants
     */

    abstract val KEY_LAST_THRESHOLD_VALUE: String

    abstract val KEY_LAST_SEND_THRESHOLD_VALUE: String

    abstract val KEY_THRESHOLD_ACHIEVED: String

    abstract val KEY_LENGTH: Int

    abstract val KEY_USER_VALUE_ON_DISK: String

    /**
     * MUST BE IMPLEMENTED IN CHILD CLASS!!
     * Used to send events which depends on different types
     */

    abstract fun sendEvent(params: FAdsParams, map: HashMap<String, String>)

    /**
     * Before the first event, a start equal to the config threshold is kept so that the threshold
     * itself gets an event. Otherwise the start moves one step up, e.g. threshold 50 and step 10
     * start at 50 with the flag unset and at 60 once it is set.
     */
    private fun getComparableRevenueForSeparateCase(revenue: BigDecimal): BigDecimal {
        // Set first value for send event
        var comparableRevenue = revenue
        if (!isThresholdEqualsConfigValue(comparableRevenue)) {
            // step goes through toString so 0.1 becomes exactly 0.1 rather than the binary
            // expansion of the Double.
            comparableRevenue += BigDecimal(step.toString())
        }
        return comparableRevenue
    }

    /**
     * Retrieves raw and formatted user current revenue.
     */
    val LTV2UserValueOnDisk: Double
        get() {
            // The same running total that readUserCurrentRevenue writes, returned as a Double.
            return (systemStorage.getString(KEY_USER_VALUE_ON_DISK)).bigDecimalOrDefault().toDouble()
        }

    /**
     * We need to store the last saved threshold value to the storage memory between the next events
     */
    private fun saveLastSavedThresholdValue(revenue: BigDecimal) {
        // Nothing is stored when threshold is not positive, so the delta keeps being measured from
        // whatever value was stored last.
        if (checkIfThresholdExists()) {
            val concreteValue = formatRevenue(revenue)
            LogManager.writeLogs("Calculating $type, saveLastSavedThresholdValue: %s", concreteValue)
            systemStorage.putString(KEY_LAST_THRESHOLD_VALUE, concreteValue)
        } else {
            LogManager.writeLogs("Calculating $type, saveLastSavedThresholdValue error, an empty threshold in the config")
        }
    }

    /**
     * We need to store the last send threshold value to the storage memory between the next events
     */
    private fun saveLastSendThresholdValueFromConfig(value: String) {
        systemStorage.putString(KEY_LAST_SEND_THRESHOLD_VALUE, value)
    }

    private fun getLastSavedThresholdValue(): BigDecimal {
        return if (systemStorage.getString(KEY_LAST_THRESHOLD_VALUE).isNotEmpty()) {
            BigDecimal(systemStorage.getString(KEY_LAST_THRESHOLD_VALUE))
        } else {
            BigDecimal.ZERO
        }
    }

    /**
     * Reads the last send threshold value from the storage
     */
    private fun getLastSendThresholdValueWhenEventWasSent(): BigDecimal {
        val storedValue = (systemStorage.getString(KEY_LAST_SEND_THRESHOLD_VALUE)).bigDecimalOrDefault()
        // A missing or non-positive value returns the literal BigDecimal.ZERO, which
        // extractThresholdValueInCaseThresholdExistsInConfig checks to decide whether to seed
        // threshold + step.
        return if (storedValue > BigDecimal.ZERO) {
            storedValue.setScale(KEY_LENGTH, RoundingMode.CEILING)
        } else {
            BigDecimal.ZERO
        }
    }

    /**
     * Saves user current value to the disk
     */
    private fun saveUserCurrentRevenue(revenue: BigDecimal) {
        systemStorage.putString(KEY_USER_VALUE_ON_DISK, revenue.toString())
    }

    private fun readUserCurrentRevenue(revenue: BigDecimal): BigDecimal {
        val oldValue = (systemStorage.getString(KEY_USER_VALUE_ON_DISK)).bigDecimalOrDefault()
        // CEILING rounds every partial total up, e.g. with KEY_LENGTH 2, 0.10 + 0.001 is stored as
        // 0.11. The rounding adds up over repeated calls.
        val newRevenueFromCache = (oldValue + revenue).setScale(KEY_LENGTH, RoundingMode.CEILING).also {
            saveUserCurrentRevenue(it)
        }
        return newRevenueFromCache
    }

    /**
     * Helpful method for logging
     */
    @Synchronized
    private fun formatRevenue(revenue: BigDecimal): String {
        return try {
            // HALF_EVEN here differs from the CEILING used for the stored total. On any exception
            // the unscaled text is returned.
            revenue.setScale(KEY_LENGTH, RoundingMode.HALF_EVEN).toPlainString()
        } catch (e: Exception) {
            revenue.toString()
        }
    }

    /**
     * Sends events once the cached revenue reaches the threshold value
     */
    private fun preparingUserValueBeforeCompare(revenueFromCache: BigDecimal, thresholdValue: BigDecimal, map: HashMap<String, String>) {
        if (revenueFromCache >= thresholdValue) {
            // Per-step mode needs both threshold and step to be positive. A positive step also
            // keeps the loop below finite.
            if (checkIfThresholdExists() && checkIfStepExists() && isNeedSeparateEveryStepsInEvents()) {
                var comparableRevenue: BigDecimal = getComparableRevenueForSeparateCase(thresholdValue)
                // One event per step up to the total, e.g. start 50, step 10 and total 72 send
                // events for 50, 60 and 70.
                while (comparableRevenue <= revenueFromCache) {
                    LogManager.writeLogs(
                        "Calculating $type, revenueFromCache >= $type threshold: " +
                                " %s, comparableRevenue: %s",
                        formatRevenue(revenueFromCache) + " >= " + formatRevenue(thresholdValue),
                        comparableRevenue.toString(),
                    )
                    compareUserValueBeforeSend(comparableRevenue, thresholdValue, map)
                    comparableRevenue += BigDecimal(step.toString())
                }
            } else {
                LogManager.writeLogs(
                    "Calculating $type, revenueFromCache >= $type threshold :  %s ",
                    formatRevenue(revenueFromCache) + " >= " + formatRevenue(thresholdValue),
                )
                // Otherwise one event is sent for the whole cached total.
                compareUserValueBeforeSend(revenueFromCache, thresholdValue, map)
            }
        }
    }

    @Synchronized
    protected fun checkIfThresholdExists(): Boolean {
        return threshold > 0
    }

    /**
     * Only the exact sentinel -1.0 means "not set". Zero or other negatives count as neither set
     * nor unset by these checks.
     */
    private fun checkIfThresholdNotExists(): Boolean {
        return threshold == -1.0
    }

    private fun checkIfStepExists(): Boolean {
        return step > 0
    }

    private fun checkIfStepNotExists(): Boolean {
        return step == -1.0
    }

    /**
     * Sends event through the Analytics
     */
    private fun compareUserValueBeforeSend(comparableRevenue: BigDecimal, thresholdValue: BigDecimal, map: HashMap<String, String>) {

        // We need to show the difference to the events as a param
        // Check if events were still sent.
        val delta = formatRevenue(calculateDeltaBetweenDispatch(comparableRevenue))

        // We need to update and show the next value of a step to the events
        calculateNextThresholdValue(comparableRevenue, thresholdValue)

        // Must run after the delta is computed, since calculateDeltaBetweenDispatch reads the
        // value this overwrites.
        saveLastSavedThresholdValue(comparableRevenue)

        // This writes into the caller's map, FadsUserReportingCommon's copy for this reporter.
        map["value"] = delta
        sendEvent(fAdsParams, map)
    }

    /**
     * Calculates the value sent with the event, based on the last saved threshold value.
     * ALSO delta MUST be NON-NEGATIVE
     */
    private fun calculateDeltaBetweenDispatch(comparableRevenue: BigDecimal): BigDecimal {
        val lastSavedThresholdValue = getLastSavedThresholdValue()
        var total = comparableRevenue
        // BigDecimal.ZERO here is what getLastSavedThresholdValue returns when nothing is stored
        // yet.
        if (lastSavedThresholdValue == BigDecimal.ZERO && checkIfStepNotExists() && !checkIfThresholdExists()) {
            LogManager.writeLogs("Calculating $type, lastSavedThresholdValue is 0 and StepNotExists")
            total = BigDecimal.ZERO // first event - LTV2 = 0
        } else if (lastSavedThresholdValue == BigDecimal.ZERO && checkIfThresholdExists()) {
            // total stays as the full comparableRevenue.
            LogManager.writeLogs("Calculating $type, lastSavedThresholdValue is 0 and ThresholdExists")
        } else if (lastSavedThresholdValue > BigDecimal.ZERO && checkIfThresholdExists()) {
            // the second and subsequent - LTV2 = ABS(lastSavedThresholdValue - comparableRevenue)
            if (isFirstEventSent()) {
                // Until the flag is set, the full comparableRevenue is sent instead; the flag is
                // only set through saveFlagIfFirstEventSent. Example: last saved 50.00 and
                // comparable 60 give 10.00.
                total = (comparableRevenue - lastSavedThresholdValue).abs()
                LogManager.writeLogs("Calculating $type, %s ", "abs(comparableRevenue - lastSavedThresholdValue):  ${formatRevenue(total)}")
            }
        } else if (lastSavedThresholdValue > BigDecimal.ZERO && checkIfStepNotExists()) {
            // in case step is not set in the config
            LogManager.writeLogs("Calculating $type, lastSavedThresholdValue ok and StepNotExists")
        } else {
            // Reached when no branch above matches, e.g. nothing is stored, threshold is not
            // positive and a step is set.
            total = BigDecimal.ZERO // absolutely first event - LTV2 = 0
            LogManager.writeLogs("Calculating $type, calculateDeltaBetweenDispatch is 0")
        }
        LogManager.writeLogs("Calculating $type, calculateDeltaBetweenDispatch is : %s ", total)
        return total
    }

    /**
     * Flag to assign if first event have been sent
     */

    private fun isFirstEventSent(): Boolean {
        return systemStorage.getBoolean(KEY_THRESHOLD_ACHIEVED)
    }

    protected fun saveFlagIfFirstEventSent() {
        if (!isFirstEventSent()) {
            systemStorage.saveBoolean(KEY_THRESHOLD_ACHIEVED, true)
        }
    }

    /**
     * If the first sending event's value we take from config == threshold and firstEventSent = false
     * Example:
     * Threshold = 50 and step = 10
     * First event in LTV2 should be [Event 0 …50]
     */
    private fun isThresholdEqualsConfigValue(revenue: BigDecimal): Boolean {
        // == on BigDecimal is equals, which also compares scale, so 50.0 and 50.00 would not
        // match. Both sides here come from Double.toString text.
        return revenue == BigDecimal(threshold.toString()) && !isFirstEventSent()
    }


    /**
     * Get threshold for getting proper revenue
     * Example:
     * Step is not existing
     * lastSavedThresholdValue == 50.0
     * thresholdValue == 50.0 → lastSendThresholdValueWhenEventWasSent == 50.0
     */
    private fun extractThresholdValueInCaseThresholdExistsInConfig(stepFromConfig: BigDecimal, thresholdFromConfig: BigDecimal): BigDecimal {
        var lastSendThresholdValueWhenEventWasSent = getLastSendThresholdValueWhenEventWasSent()
        if (lastSendThresholdValueWhenEventWasSent == BigDecimal.ZERO) {
            // Seeds and persists the first next-threshold, e.g. threshold 50 and step 10 give 60.
            lastSendThresholdValueWhenEventWasSent = thresholdFromConfig + stepFromConfig
            saveLastSendThresholdValueFromConfig(lastSendThresholdValueWhenEventWasSent.toString())
        }
        LogManager.writeLogs("Calculating $type, calculate step + $type Threshold: %s ", formatRevenue(lastSendThresholdValueWhenEventWasSent))
        return lastSendThresholdValueWhenEventWasSent
    }

    /**
     * Moves initialResult forward by whole steps towards maxValue.
     * If the result falls short of maxValue, maxValue is used.
     */

    private fun calculateNextThresholdValueInCaseFromCacheIsLarge(initialResult: BigDecimal, maxValue: BigDecimal): BigDecimal {
        val step = BigDecimal(this.step.toString())

        if (step <= BigDecimal.ZERO) {
            LogManager.writeLogs("Invalid step size $step for type $type. Must be positive.")
            return initialResult
        }

        var result: BigDecimal = initialResult
        return try {
            LogManager.writeLogs(
                "Calculating $type, initial result: $initialResult, step: $step, max value: $maxValue"
            )

            // Calculate the number of complete steps up to maxValue
            val steps = (maxValue - initialResult).divide(step, MathContext.DECIMAL128).setScale(0, RoundingMode.DOWN)

            // Calculate the minimum result after complete steps
            result = initialResult + (steps * step)

            /**
            Edge Case Example:
            Initial Result: 100
            Max Value: 150
            Step: 30
            Let's step through the calculation:
            Steps Calculation: (150 - 100) / 30 = 50 / 30 = 1.666 (truncated to 1 step)
            Minimum Result Calculation: 100 + (1 * 30) = 130
            Adjustment: The complete 1 step (1 * 30) does not exactly reach the max value of 150.
             Since 130 is less than 150, the result is adjusted to the maximum value.
             */
            if (result > maxValue) {
                // Only reachable when maxValue is below initialResult: DOWN truncates a negative
                // quotient toward zero, so one step is taken back.
                result -= step
            } else if (result < maxValue) {
                LogManager.writeLogs(
                    "Calculation tuning required for $type, result: $result, max value: $maxValue"
                )
                // Because steps is rounded down, result can't pass maxValue from below, so for
                // maxValue at or above initialResult the return is maxValue itself. Example: 60,
                // max 85 and step 10 give 80, then 85.
                result = maxValue
            }
            LogManager.writeLogs("Calculation complete for $type, final result: $result")
            result
        } catch (e: Exception) {
            LogManager.writeLogs("Error in calculating increments: ${e.message}")
            // On failure, whatever result held before the error is returned, which is
            // initialResult if the division failed.
            result
        }
    }

    /**
     * After reaching LTV2 we need to send LTV2 next step
     */
    private fun calculateNextThresholdValue(comparableRevenue: BigDecimal, thresholdValue: BigDecimal) {
        // Without a positive threshold and step, the stored next-threshold is left unchanged.
        if (checkIfThresholdExists() && checkIfStepExists()) {
            val nextThresholdValue = thresholdValue + BigDecimal(step.toString())
            // if revenue >= next threshold value
            val storableValue =
                if (comparableRevenue >= nextThresholdValue) {
                    // Revenue has already passed the next threshold here, so the stored value
                    // becomes comparableRevenue, e.g. threshold 50, step 10 and revenue 75 store
                    // 75.
                    calculateNextThresholdValueInCaseFromCacheIsLarge(nextThresholdValue, comparableRevenue).toString()
                } else {
                    // e.g. threshold 50, step 10 and revenue 55 store 60.
                    nextThresholdValue.toString()
                }
            LogManager.writeLogs("Calculating $type, calculateNextThresholdValue: %s ", storableValue)
            saveLastSendThresholdValueFromConfig(storableValue)
        }
    }

    /**
     * Retrieves formatted values from config for step and threshold
     */
    private fun getStepFromConfigOrDefaultValue(): BigDecimal {
        // The -1 sentinel maps to zero so the additions in the callers leave the other value
        // unchanged.
        return if (checkIfStepNotExists()) {
            BigDecimal.ZERO
        } else {
            BigDecimal(step.toString())
        }
    }

    private fun getThresholdFromConfigOrDefaultValue(): BigDecimal {
        return if (checkIfThresholdNotExists()) {
            BigDecimal.ZERO
        } else {
            BigDecimal(threshold.toString())
        }
    }

    /**
     * Get threshold for getting proper revenue
     */
    private fun getThresholdValue(): BigDecimal {
        // Picks the value the total must reach: the config threshold until the stored value passes
        // it, then the stored next-threshold.
        val lastSavedThresholdValue = getLastSavedThresholdValue()
        LogManager.writeLogs("Calculating $type, lastSavedThresholdValue: ${formatRevenue(lastSavedThresholdValue)}")
        val stepFromConfig = getStepFromConfigOrDefaultValue()
        val thresholdFromConfig = getThresholdFromConfigOrDefaultValue()
        LogManager.writeLogs("Calculating $type, $type step from the config: %s ", formatRevenue(stepFromConfig))
        LogManager.writeLogs("Calculating $type, $type threshold from the config: %s ", formatRevenue(thresholdFromConfig))
        // User didnt get thresholdValue ever, thresholdFromConfig != 0
        val thresholdValue: BigDecimal =
            if (thresholdFromConfig >= lastSavedThresholdValue) {
                // Also taken when threshold is unset (-1 mapped to 0) and nothing is stored, which
                // gives zero.
                LogManager.writeLogs("Calculating $type, $type threshold: %s ", formatRevenue(thresholdFromConfig))
                thresholdFromConfig
            } else if (checkIfThresholdNotExists() && lastSavedThresholdValue > BigDecimal.ZERO) {
                // User didnt get thresholdValue, lastSavedThresholdValue != 0
                val newThresholdFromCacheAndStep = lastSavedThresholdValue + stepFromConfig
                // With step also unset, stepFromConfig is zero and this is just the stored value.
                LogManager.writeLogs("Calculating $type, calculate step + lastSavedThresholdValue: %s ", formatRevenue(newThresholdFromCacheAndStep))
                newThresholdFromCacheAndStep
            } else if (checkIfThresholdExists()) {
                // If a user reach thresholdValue, thresholdFromConfig != 0.0
                extractThresholdValueInCaseThresholdExistsInConfig(stepFromConfig, thresholdFromConfig)
            } else {
                // Zero lets any positive total pass the check in preparingUserValueBeforeCompare.
                BigDecimal.ZERO
            }
        LogManager.writeLogs("Calculating $type, thresholdValue after calculate: %s ", formatRevenue(thresholdValue))
        return thresholdValue
    }
}
