/*
 * Keeps a running total of ad revenue on disk and sends an event each time the total passes a
 * configured threshold, then moves the threshold on by a step. storeRevenue does the work on a
 * background thread. It adds the new amount to the stored total and works out the current
 * threshold from the config and saved state. For each crossing it computes the value to report,
 * stores the next threshold, saves the crossing point and calls the subclass's sendEvent.
 * Subclasses supply the storage keys, the decimal scale, the threshold and step (-1 means unset)
 * and whether each step gets its own event.
 */
package com.almedex.admobmediation.reporting

import com.almedex.admobmediation.FAdsAdmobMediationListener
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.FadsSystemStorage
import com.almedex.admobmediation.FadsTaskExecutor
import com.almedex.admobmediation.bigDecimalOrDefault

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * type is used only in log text; all lasting state lives in systemStorage under the subclass's
 * keys.
 */
abstract class FadsUserReporting(
    private val taskExecutor: FadsTaskExecutor,
    private val systemStorage: FadsSystemStorage,
    private val fAdsParams: FAdsParams,
    private val type: String
) {

    abstract val KEY_THRESHOLD_ACHIEVED: String
    abstract val KEY_LAST_THRESHOLD_VALUE: String
    abstract val KEY_LAST_SEND_THRESHOLD_VALUE: String
    abstract val KEY_USER_VALUE_ON_DISK: String
    /**
     * KEY_LENGTH is the decimal scale: stored totals are rounded up to it and reported values are
     * rounded half-even to it.
     */
    abstract val KEY_LENGTH: Int

    /**
     * Only values above 0 turn on the threshold and step logic, and only -1 counts as unset, so 0
     * or other negative values count as neither set nor unset.
     */
    abstract val threshold: Double
    abstract val step: Double

    protected var fAdsListener: FAdsAdmobMediationListener? = null
    abstract fun isNeedSeparateEveryStepsInEvents(): Boolean
    abstract fun sendEvent(params: FAdsParams, data: HashMap<String, String>)

    /**
     * Adds the amount to the stored total, rounds it up and saves it before returning, so the
     * total is already updated even if a later step of the same call throws. E.g. stored 0.123
     * plus 0.0004 at scale 3 becomes 0.124.
     */
    private fun readUserCurrentRevenue(revenue: BigDecimal): BigDecimal {
        val newRevenue =
            systemStorage.getString(KEY_USER_VALUE_ON_DISK).bigDecimalOrDefault().plus(revenue)
                .setScale(KEY_LENGTH, RoundingMode.CEILING)
        saveUserCurrentRevenue(newRevenue)
        return newRevenue
    }

    /**
     * Stored as the formatted string; when threshold is not above 0 nothing is written, and the
     * previous saved point stays.
     */
    private fun saveLastSavedThresholdValue(comparableRevenue: BigDecimal) {
        if (checkIfThresholdExists()) {
            val revenueAsString = formatRevenue(comparableRevenue)
            FAdsUtils.writeLogs("Calculating $type, saveLastSavedThresholdValue: $revenueAsString")
            systemStorage.putString(
                KEY_LAST_THRESHOLD_VALUE,
                revenueAsString
            )
        } else {
            FAdsUtils.writeLogs("Calculating $type, saveLastSavedThresholdValue error, an empty threshold in the config")
        }
    }

    private fun saveLastSendThresholdValueFromConfig(threshold: String) {
        systemStorage.putString(KEY_LAST_SEND_THRESHOLD_VALUE, threshold)
    }

    private fun saveUserCurrentRevenue(revenue: BigDecimal) {
        systemStorage.putString(KEY_USER_VALUE_ON_DISK, revenue.toString())
    }

    /**
     * A missing or non-positive stored value comes back as ZERO, which
     * extractThresholdValueInCaseThresholdExistsInConfig reads as "not computed yet".
     */
    private fun getLastSendThresholdValueWhenEventWasSent(): BigDecimal {
        val copyThresholdValue =
            systemStorage.getString(KEY_LAST_SEND_THRESHOLD_VALUE).bigDecimalOrDefault()
                .takeIf { it > BigDecimal.ZERO }
                ?.setScale(KEY_LENGTH, RoundingMode.CEILING) ?: BigDecimal.ZERO
        return copyThresholdValue
    }

    private fun getLastSavedThresholdValue(): BigDecimal {
        // An empty string means nothing is saved yet and gives ZERO; a non-numeric string throws
        // NumberFormatException, which storeRevenue catches.
        return if (systemStorage.getString(KEY_LAST_THRESHOLD_VALUE).isNotEmpty()) {
            BigDecimal(systemStorage.getString(KEY_LAST_THRESHOLD_VALUE))
        } else {
            BigDecimal.ZERO
        }
    }

    private fun getThresholdFromConfigOrDefaultValue(): BigDecimal {
        // -1 maps to ZERO; any other value, including 0, is converted as it is.
        return if (checkIfThresholdNotExists()) BigDecimal.ZERO else threshold.toBigDecimal()
    }

    private fun getStepFromConfigOrDefaultValue(): BigDecimal {
        return if (checkIfStepNotExists()) BigDecimal.ZERO else step.toBigDecimal()
    }

    abstract val LTV2UserValue: Double

    /**
     * The current running total as a Double, read from storage without adding anything.
     */
    val LTV2UserValueOnDisk: Double
        get() = systemStorage.getString(KEY_USER_VALUE_ON_DISK).bigDecimalOrDefault().toDouble()

    /**
     * The config threshold wins while it is at least the last saved crossing point, which covers
     * the first run when nothing is saved. E.g. with threshold 0.5 and step 0.1, the first call
     * gives 0.5. After an event at 0.6 the saved point is above 0.5, so the stored next threshold
     * is used instead.
     */
    private fun getThresholdValue(): BigDecimal {
        val lastSavedThresholdValue = getLastSavedThresholdValue()
        FAdsUtils.writeLogs("Calculating $type, lastSavedThresholdValue: ${formatRevenue(lastSavedThresholdValue)}")
        val stepValue: BigDecimal = getStepFromConfigOrDefaultValue()
        var thresholdFromConfig: BigDecimal = getThresholdFromConfigOrDefaultValue()

        FAdsUtils.writeLogs("Calculating $type, $type step from the config: ${formatRevenue(stepValue)}")
        FAdsUtils.writeLogs("Calculating $type, $type threshold from the config: ${formatRevenue(thresholdFromConfig)}")

        thresholdFromConfig = when {
            thresholdFromConfig >= lastSavedThresholdValue -> {
                FAdsUtils.writeLogs("Calculating $type, $type threshold: ${formatRevenue(thresholdFromConfig)}")
                thresholdFromConfig
            }

            // Reached only with threshold -1, whose config value maps to 0, so a saved point above
            // 0 failed the first branch; an unset step adds ZERO.
            checkIfThresholdNotExists() && lastSavedThresholdValue > BigDecimal.ZERO -> {
                val result = lastSavedThresholdValue.plus(stepValue)
                FAdsUtils.writeLogs("Calculating $type, calculate step + lastSavedThresholdValue: ${formatRevenue(result)}")
                result
            }

            checkIfThresholdExists() -> {
                extractThresholdValueInCaseThresholdExistsInConfig(stepValue, thresholdFromConfig)
            }

            else -> BigDecimal.ZERO
        }
        FAdsUtils.writeLogs("Calculating $type, thresholdValue after calculate: ${formatRevenue(thresholdFromConfig)}")
        return thresholdFromConfig
    }

    private fun extractThresholdValueInCaseThresholdExistsInConfig(
        stepValue: BigDecimal,
        thresholdFromConfig: BigDecimal
    ): BigDecimal {
        // The first time, it seeds the next threshold as config threshold plus step and saves it,
        // so later calls read the same value.
        var nextThreshold: BigDecimal = getLastSendThresholdValueWhenEventWasSent()
        if (nextThreshold == BigDecimal.ZERO) {
            nextThreshold = thresholdFromConfig.plus(stepValue)
            saveLastSendThresholdValueFromConfig(nextThreshold.toString())
        }
        FAdsUtils.writeLogs("Calculating $type, calculate step + $type Threshold: ${formatRevenue(nextThreshold)}")
        return nextThreshold
    }

    /**
     * Sets where the per-step loop starts: at the threshold itself only when it equals the config
     * threshold and no first event is flagged, otherwise one step past it.
     */
    private fun getComparableRevenueForSeparateCase(revenueFromCache: BigDecimal): BigDecimal {
        return if (!isThresholdEqualsConfigValue(revenueFromCache)) {
            revenueFromCache.plus(step.toBigDecimal())
        } else {
            revenueFromCache
        }
    }

    private fun isThresholdEqualsConfigValue(revenueFromCache: BigDecimal): Boolean {
        // BigDecimal == calls equals, which also compares scale, so 0.5 and 0.50 are not equal
        // here.
        return revenueFromCache == threshold.toBigDecimal() && !isFirstEventSent()
    }

    private fun compareUserValueBeforeSend(
        revenueFromCache: BigDecimal,
        thresholdValue: BigDecimal,
        data: HashMap<String, String>
    ) {
        // The delta must be computed against the old saved point before
        // saveLastSavedThresholdValue below overwrites it. In the per-step loop the same data map
        // is reused, so each event overwrites its "value" entry.
        val result: BigDecimal = calculateDeltaBetweenDispatch(revenueFromCache)
        val comparableRevenueForDeltaStepCalculate = formatRevenue(result)

        calculateNextThresholdValue(revenueFromCache, thresholdValue)
        saveLastSavedThresholdValue(revenueFromCache)

        data["value"] = comparableRevenueForDeltaStepCalculate
        sendEvent(fAdsParams, data)
    }

    /**
     * Sends nothing unless the total has reached the threshold. In per-step mode there is one
     * event per step up to the total: threshold 0.5, step 0.1, total 0.72 and no first event
     * flagged give events at 0.5, 0.6 and 0.7. Otherwise one event carries the whole total.
     */
    private fun preparingUserValueBeforeCompare(
        revenueFromCache: BigDecimal,
        thresholdValue: BigDecimal,
        data: HashMap<String, String>
    ) {
        when {
            revenueFromCache >= thresholdValue -> {
                if (checkIfThresholdExists() && checkIfStepExists() && isNeedSeparateEveryStepsInEvents()) {
                    var comparableRevenueForSeparateCase =
                        getComparableRevenueForSeparateCase(thresholdValue)
                    while (comparableRevenueForSeparateCase <= revenueFromCache) {
                        FAdsUtils.writeLogs(
                            "Calculating $type, revenueFromCache >= $type threshold: ${formatRevenue(revenueFromCache)} >= " +
                                    "${formatRevenue(thresholdValue)}, comparableRevenue: $comparableRevenueForSeparateCase"
                        )
                        // thresholdValue stays fixed across the loop; each call works out the
                        // stored next threshold again from it and the current step value.
                        compareUserValueBeforeSend(
                            comparableRevenueForSeparateCase,
                            thresholdValue,
                            data
                        )
                        comparableRevenueForSeparateCase =
                            comparableRevenueForSeparateCase.plus(step.toBigDecimal())
                    }
                } else {
                    FAdsUtils.writeLogs(
                        "Calculating $type, revenueFromCache >= $type threshold : ${
                            formatRevenue(
                                revenueFromCache
                            )
                        } >= ${
                            formatRevenue(
                                thresholdValue
                            )
                        }"
                    )
                    compareUserValueBeforeSend(revenueFromCache, thresholdValue, data)
                }
            }
        }
    }

    /**
     * Only the exact value -1 counts as unset.
     */
    private fun checkIfThresholdNotExists(): Boolean {
        return threshold == -1.0
    }

    @Synchronized
    protected fun checkIfThresholdExists(): Boolean {
        return threshold > 0
    }

    private fun checkIfStepNotExists(): Boolean {
        return step == -1.0
    }

    private fun checkIfStepExists(): Boolean {
        return step > 0
    }

    /**
     * Writes the flag only once. After that, isFirstEventSent makes reported values differences
     * from the last saved point and starts the per-step loop one step past the config threshold.
     */
    protected fun saveFlagIfFirstEventSent() {
        if (!isFirstEventSent()) {
            systemStorage.saveBoolean(KEY_THRESHOLD_ACHIEVED, true)
        }
    }

    private fun isFirstEventSent(): Boolean {
        return systemStorage.getBoolean(KEY_THRESHOLD_ACHIEVED)
    }

    /**
     * Stores where the next event should fire: one step past the threshold, or the compared value
     * itself when that already reaches it. E.g. threshold 0.5, step 0.1: compared 0.55 stores 0.6,
     * compared 0.85 stores 0.85. Without a positive threshold and step, nothing is stored.
     */
    private fun calculateNextThresholdValue(
        comparableRevenue: BigDecimal,
        initialThreshold: BigDecimal
    ) {
        if (checkIfThresholdExists() && checkIfStepExists()) {
            val calcThreshold = initialThreshold.plus(step.toBigDecimal())
            val threshold: String =
                if (comparableRevenue >= calcThreshold) {
                    calculateNextThresholdValueInCaseFromCacheIsLarge(
                        calcThreshold,
                        comparableRevenue
                    ).toString()
                } else {
                    calcThreshold.toString()
                }

            FAdsUtils.writeLogs("Calculating $type, calculateNextThresholdValue: $threshold")
            saveLastSendThresholdValueFromConfig(threshold = threshold)
        }
    }

    /**
     * Gives the value to report. Before any point is saved, or before the first-event flag is set,
     * it reports the full compared value; after that, the absolute gap from the last saved point;
     * in the other combinations, ZERO. E.g. saved 0.5, compared 0.6, flag set: reports 0.1.
     */
    private fun calculateDeltaBetweenDispatch(comparableRevenue: BigDecimal): BigDecimal {
        var result = comparableRevenue
        val lastSavedThresholdValue = getLastSavedThresholdValue()
        when {

            lastSavedThresholdValue == BigDecimal.ZERO && checkIfStepNotExists() && !checkIfThresholdExists() -> {
                FAdsUtils.writeLogs("Calculating $type, lastSavedThresholdValue is 0 and StepNotExists")
                result = BigDecimal.ZERO
            }

            // Nothing saved yet and a threshold is set: result keeps the full compared value.
            lastSavedThresholdValue == BigDecimal.ZERO && checkIfThresholdExists() -> {
                FAdsUtils.writeLogs("Calculating $type, lastSavedThresholdValue is 0 and ThresholdExists")
            }

            lastSavedThresholdValue > BigDecimal.ZERO && checkIfThresholdExists() -> {
                // Without the first-event flag, the full value is still reported.
                if (isFirstEventSent())
                    result = comparableRevenue.minus(lastSavedThresholdValue).abs().also {
                        FAdsUtils.writeLogs("Calculating $type, abs(comparableRevenue - lastSavedThresholdValue):  ${formatRevenue(it)}")
                    }
            }

            // Reached only when threshold is not above 0; the full value is reported.
            lastSavedThresholdValue > BigDecimal.ZERO && checkIfStepNotExists() -> {
                FAdsUtils.writeLogs("Calculating $type, lastSavedThresholdValue ok and StepNotExists")
            }

            else -> {
                FAdsUtils.writeLogs("Calculating $type, calculateDeltaBetweenDispatch is 0")
                result = BigDecimal.ZERO
            }
        }
        FAdsUtils.writeLogs("Calculating $type, calculateDeltaBetweenDispatch is : $result")
        return result
    }

    // Moves initialResult forward by whole steps towards maxValue
    private fun calculateNextThresholdValueInCaseFromCacheIsLarge(
        initialResult: BigDecimal,
        maxValue: BigDecimal
    ): BigDecimal {
        val step = step.toBigDecimal()
        if (step <= BigDecimal.ZERO) {
            FAdsUtils.writeLogs("Invalid step size $step for type $type. Must be positive.")
            return initialResult
        }

        val roundedUp = try {
            FAdsUtils.writeLogs("Calculating $type, initial result: $initialResult, step: $step, max value: $maxValue")

            // Counts the whole steps between the two values, cut toward zero; DECIMAL128 keeps the
            // division from throwing on a quotient that never ends, such as 1/3.
            val maxIncrements = (maxValue - initialResult)
                .divide(step, MathContext.DECIMAL128)
                .setScale(0, RoundingMode.DOWN)

            initialResult + (maxIncrements * step)
        } catch (e: Exception) {
            FAdsUtils.writeLogs("Error in calculating increments: ${e.message}")
            return initialResult
        }

        // If the step sum falls below maxValue, maxValue itself is returned. E.g. initial 0.6, max
        // 0.85, step 0.1: two steps give 0.8, which is below 0.85, so the result is 0.85.
        val result = try {
            if (roundedUp > maxValue) {
                roundedUp - step
            } else if (roundedUp < maxValue) {
                FAdsUtils.writeLogs("Calculation tuning required for $type, result: $roundedUp, max value: $maxValue")
                maxValue
            } else {
                roundedUp
            }
        } catch (e: Exception) {
            FAdsUtils.writeLogs("Error in calculating increments: ${e.message}")
            return roundedUp
        }

        return try {
            FAdsUtils.writeLogs("Calculation complete for $type, final result: $result")
            result
        } catch (e: Exception) {
            FAdsUtils.writeLogs("Error in calculating increments: ${e.message}")
            result
        }
    }


    /**
     * Rounds half-even to KEY_LENGTH places in plain notation with no exponent; this string is
     * both logged and saved as the last crossing point. On any exception it falls back to
     * toString.
     */
    @Synchronized
    private fun formatRevenue(revenue: BigDecimal) = try {
        revenue.setScale(KEY_LENGTH, RoundingMode.HALF_EVEN)
            .toPlainString()
    } catch (e: Exception) {
        revenue.toString()
    }

    @Synchronized
    fun setUpListener(fAdsListener: FAdsAdmobMediationListener?) {
        this.fAdsListener = fAdsListener
    }

    /**
     * Returns at once and does the work on the background executor. A null revenue counts as 0:
     * the total is saved again, and events can still fire if the stored total already reaches the
     * threshold. Negative amounts are logged and ignored. The Error catches cover classes or
     * members missing at runtime, which the Exception catch does not reach.
     */
    fun storeRevenue(revenue: String?, impressionData: HashMap<String, String>) {
        taskExecutor.runOnBackgroundThread {
            try {
                val incomeRevenue =
                    revenue?.let { BigDecimal(it) } ?: BigDecimal.ZERO
                if (incomeRevenue >= BigDecimal.ZERO) {

                    FAdsUtils.writeLogs("Calculating $type, -------- an event revenue: $incomeRevenue")
                    val revenueFromCache = readUserCurrentRevenue(incomeRevenue)
                    FAdsUtils.writeLogs("Calculating $type, newRevenueFromCache: $revenueFromCache")
                    if (revenueFromCache > BigDecimal.ZERO) {
                        val thresholdValue = getThresholdValue()
                        preparingUserValueBeforeCompare(
                            revenueFromCache,
                            thresholdValue,
                            impressionData
                        )
                    }
                } else {
                    FAdsUtils.writeLogs("Calculating $type, -------- an event revenue error: $incomeRevenue")
                }
            } catch (error: Exception) {
                FAdsUtils.writeLogs("tryThreadSafety error: ${error.localizedMessage}")
            } catch (noSuchMethodError: NoSuchMethodError) {
                FAdsUtils.writeLogs("tryThreadSafety error: ${noSuchMethodError.localizedMessage}")
            } catch (noSuchFieldError: NoSuchFieldError) {
                FAdsUtils.writeLogs("tryThreadSafety error: ${noSuchFieldError.localizedMessage}")
            } catch (noDefClass: NoClassDefFoundError) {
                FAdsUtils.writeLogs("tryThreadSafety error: ${noDefClass.localizedMessage}")
            }
        }
    }
}
