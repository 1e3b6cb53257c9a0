/*
 * Accumulates per-user ad revenue in persistent storage and decides when to report it, leaving
 * keys, config values and delivery to subclasses. handleRevenueEvent adds each non-negative amount
 * to the stored total, calculateThresholdValue picks the trigger level, and reportThresholdRange
 * calls dispatchRevenue once or once per step when the total reaches it. dispatchRevenue computes
 * the amount to report, stores the next trigger threshold and the total just dispatched, writes
 * the amount under "value" and calls the subclass's sendEvent. All state between events lives in
 * systemStorage, so the order of reads and writes in dispatchRevenue decides what each event
 * reports.
 */
package com.lanbezo.admobmediation.reporting

import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsSystemStorage
import com.lanbezo.admobmediation.FAdsTaskRunner
import com.lanbezo.admobmediation.toBigDecimalSafe
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

abstract class FAdsUserReporting(
    private val taskExecutor: FAdsTaskRunner,
    private val systemStorage: FAdsSystemStorage,
    private val fAdsParams: FAdsParams,
    private val type: String
) {


    // Listener
    private var mediationListener: FAdsAdmobMediationListener? = null

    /**
     * Key of the next trigger threshold, written by calculateNewThreshold and updateNextThreshold.
     */
    abstract val lastSentThresholdKey: String
    /**
     * Key of the accumulated total at the most recent dispatch, stored as a plain decimal string;
     * empty means nothing dispatched yet.
     */
    abstract val lastThresholdKey: String
    /**
     * Key of the running revenue total kept by addToUserValue.
     */
    abstract val userValueKey: String
    /**
     * A value of -1 marks the threshold disabled and any value above 0 enables it; 0 and other
     * negatives are neither.
     */
    abstract val threshold: Double
    /**
     * Follows the same -1 and above-0 conventions as threshold.
     */
    abstract val stepValue: Double
    abstract val isSendEventEnabled: Boolean
    /**
     * Only the presence of this key is checked, not the stored boolean.
     */
    abstract val thresholdAchievedKey: String
    /**
     * Digits kept after the point when rounding totals and formatted values, using HALF_EVEN.
     */
    abstract val decimalScale: Int
    abstract val revenue: Double
    abstract fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>)

    /**
     * Parsed with the BigDecimal constructor, so a non-numeric stored string throws and the
     * current event is dropped by the catch in handleRevenueEvent.
     */
    private val lastSavedThresholdValue: BigDecimal
        get() = if (systemStorage.getString(lastThresholdKey).isNotEmpty()) {
            BigDecimal(systemStorage.getString(lastThresholdKey))
        } else {
            BigDecimal.ZERO
        }

    private fun saveUserValue(userValue: BigDecimal) {
        systemStorage.putString(userValueKey, userValue.stripTrailingZeros().toPlainString())
    }

    private val thresholdFromConfig: BigDecimal
        get() {
            return if (isThresholdDisabled) BigDecimal.ZERO else threshold.toBigDecimal()
        }

    private val stepFromConfig: BigDecimal
        get() {
            return if (isStepDisabled) BigDecimal.ZERO else stepValue.toBigDecimal()
        }

    val isThresholdEnabled: Boolean
        @Synchronized get() = threshold > 0

    private val isStepEnabled: Boolean
        get() = stepValue > 0

    private val isThresholdDisabled: Boolean
        get() = threshold == -1.0

    private val isStepDisabled: Boolean
        get() = stepValue == -1.0

    /**
     * True while the value is still the configured threshold and no dispatch has marked it
     * achieved, so the first dispatch lands on the threshold itself.
     */
    private fun isDefaultThreshold(thresholdValue: BigDecimal): Boolean =
        thresholdValue == threshold.toBigDecimal() && !isThresholdAchieved

    /**
     * Example with threshold 0.5 and step 0.1: before the first dispatch this returns 0.5,
     * afterwards 0.6 for the same input.
     */
    private fun addStepIfNotReached(thresholdValue: BigDecimal): BigDecimal {
        return if (isDefaultThreshold(thresholdValue)) {
            thresholdValue
        } else {
            thresholdValue.add(stepValue.toBigDecimal())
        }
    }

    private val isThresholdAchieved: Boolean
        get() = systemStorage.containsKey(thresholdAchievedKey)

    private val lastSentThresholdValue: BigDecimal
        get() {
            // Non-positive stored values collapse to ZERO, which calculateNewThreshold treats as
            // nothing stored; positive ones are rounded to decimalScale.
            val sentValue = systemStorage.getString(lastSentThresholdKey).toBigDecimalSafe()
            return if (sentValue > BigDecimal.ZERO) sentValue.setScale(decimalScale, RoundingMode.HALF_EVEN) else BigDecimal.ZERO
        }

    /**
     * Calculates the threshold value to compare the cached revenue with.
     * @return The calculated threshold value or 0 if no threshold is set.
     */
    private fun calculateThresholdValue(): BigDecimal {
        val lastSavedThresholdValue = lastSavedThresholdValue
        FAdsUtils.logIfDebug("Calculating $type, lastSavedThresholdValue: ${formatRevenue(lastSavedThresholdValue)}")

        // Get step and threshold from the config
        val step = stepFromConfig
        var thresholdValue = thresholdFromConfig
        FAdsUtils.logIfDebug("Calculating $type, $type step from the config: ${formatRevenue(step)}")
        FAdsUtils.logIfDebug("Calculating $type, $type threshold from the config: ${formatRevenue(thresholdValue)}")

        // Cases in order: the configured threshold (0 when disabled) is still at or above the last
        // dispatched total, as on the first run where threshold 0.5 gives 0.5; a disabled
        // threshold with a positive last total moves one step past it; an enabled threshold uses
        // the stored next threshold; anything else yields 0, so any positive total reaches it.
        when {
            thresholdValue >= lastSavedThresholdValue -> {
                FAdsUtils.logIfDebug("Calculating $type, $type threshold: ${formatRevenue(thresholdValue)}")
            }
            // With the step disabled, step is 0, so the result equals the last dispatched total.
            isThresholdDisabled && lastSavedThresholdValue > BigDecimal.ZERO -> {
                thresholdValue = lastSavedThresholdValue + step
                FAdsUtils.logIfDebug("Calculating $type, calculate step + lastSavedThresholdValue: ${formatRevenue(thresholdValue)}")
            }
            isThresholdEnabled -> {
                thresholdValue = calculateNewThreshold(step, thresholdValue)
            }
            else -> thresholdValue = BigDecimal.ZERO
        }

        FAdsUtils.logIfDebug("Calculating $type, thresholdValue after calculate: ${formatRevenue(thresholdValue)}")
        return thresholdValue
    }

    /**
     * Calculates delta between dispatch
     */
    private fun calculateDeltaBetweenDispatch(comparableRevenue: BigDecimal): BigDecimal {
        var calculateDelta = comparableRevenue
        val lastSavedThresholdValue = lastSavedThresholdValue
        // Picks the amount to report: the whole total on a first dispatch with an enabled
        // threshold, before the achieved flag is set, or with a disabled step after a dispatch;
        // the distance from the last dispatched total once achieved; otherwise 0. Example: last
        // dispatched 0.6, total 0.65, achieved, gives 0.05.
        when {
            (lastSavedThresholdValue == BigDecimal.ZERO) && isStepDisabled && !isThresholdEnabled -> {
                FAdsUtils.logIfDebug("Calculating $type, lastSavedThresholdValue is 0 and StepNotExists")
                calculateDelta = BigDecimal.ZERO
            }
            (lastSavedThresholdValue == BigDecimal.ZERO) && isThresholdEnabled -> {
                FAdsUtils.logIfDebug("Calculating $type, lastSavedThresholdValue is 0 and ThresholdExists")
            }
            lastSavedThresholdValue > BigDecimal.ZERO && isThresholdEnabled -> {
                if (isThresholdAchieved) {
                    calculateDelta = (comparableRevenue - lastSavedThresholdValue).abs()
                    FAdsUtils.logIfDebug("Calculating $type, abs(comparableRevenue - lastSavedThresholdValue):  ${formatRevenue(calculateDelta)}")
                }
            }
            // Reached only when the threshold is not enabled, so the whole total is reported.
            lastSavedThresholdValue > BigDecimal.ZERO && isStepDisabled -> {
                FAdsUtils.logIfDebug("Calculating $type, lastSavedThresholdValue ok and StepNotExists")
            }
            else -> {
                FAdsUtils.logIfDebug("Calculating $type, calculateDeltaBetweenDispatch is 0")
                calculateDelta = BigDecimal.ZERO
            }
        }
        FAdsUtils.logIfDebug("Calculating $type, calculateDeltaBetweenDispatch is : $calculateDelta")

        return calculateDelta
    }

    /**
     * Calculates a new threshold value for the given type.
     * @param step The step value to add to the threshold if no threshold has been sent yet.
     * @param thresholdValue The current threshold value to calculate from.
     * @return The calculated threshold value.
     */
    private fun calculateNewThreshold(step: BigDecimal, thresholdValue: BigDecimal): BigDecimal {
        // A stored positive next threshold is returned unchanged; only when none is stored is
        // threshold plus step computed and persisted. Example: threshold 0.5, step 0.1 and nothing
        // stored give and save 0.6.
        val lastSavedThreshold = lastSentThresholdValue
        var calculateThreshold = lastSavedThreshold
        if (lastSavedThreshold == BigDecimal.ZERO) {
            calculateThreshold = thresholdValue + step
            val result = calculateThreshold.stripTrailingZeros().toPlainString()
            saveLastSentThreshold(result)
        }

        FAdsUtils.logIfDebug("Calculating $type, calculate step + $type Threshold: ${formatRevenue(calculateThreshold)}")
        return calculateThreshold
    }

    private fun saveLastSentThreshold(value: String) {
        systemStorage.putString(lastSentThresholdKey, value)
    }

    @Synchronized
    private fun formatRevenue(formatRevenue: BigDecimal): String {
        var result: String
        // Example with decimalScale 9: 0.1234567895 rounds half-even to 0.123456790 and prints as
        // 0.12345679; if rounding throws, the unrounded toString is returned.
        try {
            result = formatRevenue
                .setScale(decimalScale, RoundingMode.HALF_EVEN)
                .stripTrailingZeros()
                .toPlainString()
        } catch (e: Exception) {
            result = formatRevenue.toString()
        }
        return result
    }

    /**
     * Moves initialValue up by whole steps towards maxValue, then settles on a result no higher
     * than maxValue. Example: initial 0.7, max 0.85, step 0.1 gives 1.5 steps, rounded down to 1,
     * so 0.8, which is below 0.85 and becomes 0.85. A non-positive step returns initialValue; on
     * an exception the value reached so far is returned.
     */
    private fun computeIncrementalThreshold(initialValue: BigDecimal, maxValue: BigDecimal): BigDecimal {
        val stepSize = stepValue.toBigDecimal()
        if (stepSize <= BigDecimal.ZERO) {
            FAdsUtils.logIfDebug("Invalid step size $stepSize for type $type. Must be positive.")
            return initialValue
        }

        var result = initialValue
        try {
            FAdsUtils.logIfDebug("Calculating $type, initial result: $initialValue, step: $stepSize, max value: $maxValue")

            // Calculate how many full steps would fit between initialValue and maxValue
            // Formula: (maxValue - initialValue) / stepSize
            val numberOfSteps = (maxValue - initialValue)
                .divide(stepSize, MathContext.DECIMAL128)  // high precision for division
                .setScale(0, RoundingMode.DOWN)       // round down to whole number

            // Calculate the new result by adding step multiplied by number of steps to initial value
            result = initialValue + (numberOfSteps * stepSize)

            // If calculated result overshoots max, fall back to previous step
            // so that result doesn't exceed maxValue
            if (result > maxValue) {
                result -= stepSize
            } else if (result < maxValue) {
                FAdsUtils.logIfDebug("Calculation tuning required for $type, result: $result, max value: $maxValue")
                // If result is under maxValue, set it to maxValue (edge case handling)
                result = maxValue
            }

            FAdsUtils.logIfDebug("Calculation complete for $type, final result: $result")
        } catch (e: Exception) {
            FAdsUtils.logIfDebug("Error in calculating increments: ${e.message}")
        }

        return result
    }

    /**
     * Updates the next threshold value based on the given comparable revenue.
     * @param comparableRevenue The comparable revenue to use for the calculation.
     */
    private fun updateNextThreshold(comparableRevenue: BigDecimal, thresholdValue: BigDecimal) {
        // Runs only with both threshold and step above 0. Example with step 0.1 and thresholdValue
        // 0.6: a total of 0.65 stores 0.7, while a total of 0.85 passes 0.7, so
        // computeIncrementalThreshold stores 0.85.
        if (isThresholdEnabled && isStepEnabled) {
            val nextThresholdValue = thresholdValue + stepValue.toBigDecimal()
            val nextValue = if (comparableRevenue >= nextThresholdValue) {
                computeIncrementalThreshold(nextThresholdValue, comparableRevenue).stripTrailingZeros().toPlainString()
            } else {
                nextThresholdValue.stripTrailingZeros().toPlainString()
            }

            FAdsUtils.logIfDebug("Calculating $type, calculateNextThresholdValue: $nextValue")
            saveLastSentThreshold(nextValue)
        }
    }

    val listener: FAdsAdmobMediationListener?
        get() {
            return this.mediationListener
        }

    /**
     * Running total read from storage as a Double; the Adjust subclass returns it as its revenue.
     */
    val currentRevenue: Double
        get() {
            return systemStorage.getString(userValueKey)
                .toBigDecimalSafe()
                .toDouble()
        }

    @Synchronized
    fun setListener(listener: FAdsAdmobMediationListener?) {
        this.mediationListener = listener
    }

    /**
     * Makes the same assignment as setListener without taking the object's lock.
     */
    fun updateListener(listener: FAdsAdmobMediationListener?) {
        this.mediationListener = listener
    }

    /**
     * Once set, the flag is not cleared anywhere in this class, so later deltas are measured from
     * the last dispatched total.
     */
    fun markThresholdAchieved() {
        if (!isThresholdAchieved) {
            systemStorage.putBoolean(thresholdAchievedKey, true)
        }
    }

    private fun addToUserValue(value: BigDecimal): BigDecimal {
        val currentUserValue = systemStorage.getString(userValueKey)
            .toBigDecimalSafe()
        // Example with decimalScale 9: stored 0.3 plus 0.0000000004 rounds to 0.300000000, so
        // increments under half of the last kept digit are lost; the saved string drops trailing
        // zeros.
        val updatedUserValue = currentUserValue.add(value).setScale(decimalScale, RoundingMode.HALF_EVEN)
        saveUserValue(updatedUserValue)
        return updatedUserValue
    }

    private fun reportThresholdRange(
        comparableRevenue: BigDecimal,
        thresholdValue: BigDecimal,
        eventParams: HashMap<String, String>
    ) {
        // Nothing happens below the threshold. In the stepping branch, each step value from
        // addStepIfNotReached up to the total is dispatched as if it were the total, so threshold
        // 0.5, step 0.1, total 0.72 and no prior dispatch give dispatches at 0.5, 0.6 and 0.7. The
        // other branch dispatches once at the total.
        if (comparableRevenue >= thresholdValue) {

            if (isThresholdEnabled && isStepEnabled && isSendEventEnabled) {
                var valueToDispatch = addStepIfNotReached(thresholdValue)
                while (valueToDispatch <= comparableRevenue) {
                    FAdsUtils.logIfDebug("Calculating $type, revenueFromCache >= $type threshold: ${formatRevenue(comparableRevenue)} >= ${formatRevenue(thresholdValue)}, comparableRevenue: $valueToDispatch")

                    dispatchRevenue(valueToDispatch, thresholdValue, eventParams)
                    valueToDispatch = valueToDispatch.add(stepValue.toBigDecimal())
                }
            } else {
                FAdsUtils.logIfDebug("Calculating $type, revenueFromCache >= $type threshold : ${formatRevenue(comparableRevenue)} >= ${formatRevenue(thresholdValue)}")

                dispatchRevenue(comparableRevenue, thresholdValue, eventParams)
            }
        }
    }

    private fun dispatchRevenue(
        comparableRevenue: BigDecimal,
        thresholdValue: BigDecimal,
        eventParams: HashMap<String, String>
    ) {
        // Order matters: the delta and next threshold are computed from the previous dispatched
        // total before saveLastSavedThresholdValue overwrites it. The amount is written into the
        // caller's map, which the composite reporter shares between reporters.
        val deltaBetweenDispatch = calculateDeltaBetweenDispatch(comparableRevenue)
        val deltaBetweenDispatchFormatted = formatRevenue(deltaBetweenDispatch)
        updateNextThreshold(comparableRevenue, thresholdValue)
        saveLastSavedThresholdValue(comparableRevenue)
        eventParams["value"] = deltaBetweenDispatchFormatted
        sendEvent(fAdsParams, eventParams)
    }

    private fun saveLastSavedThresholdValue(value: BigDecimal) {
        // Nothing is stored unless the threshold is above 0, so with a disabled threshold the last
        // dispatched total stays 0 and calculateThresholdValue keeps taking its first case.
        if (isThresholdEnabled) {
            val currentThreshold = formatRevenue(value)
            FAdsUtils.logIfDebug("Calculating $type, saveLastSavedThresholdValue: $currentThreshold")
            systemStorage.putString(lastThresholdKey, currentThreshold)
        } else {
            FAdsUtils.logIfDebug("Calculating $type, saveLastSavedThresholdValue error, an empty threshold in the config")
        }
    }

    /**
     * Handles a revenue event.
     * @param revenueValue The revenue value to consider.
     * @param impressionData The event parameters.
     */
    fun handleRevenueEvent(revenueValue: String?, impressionData: HashMap<String, String>) {
        // The whole update runs inside the task runner's runImmediately block; a revenueValue that
        // is not a number throws NumberFormatException, caught below, and nothing is added.
        taskExecutor.runImmediately {
            try {
                // Only non-negative revenue is processed
                val eventRevenue = if (revenueValue != null) {
                    revenueValue.toBigDecimal()
                } else {
                    BigDecimal.ZERO
                }

                // A negative amount is logged and skipped without touching the total.
                if (eventRevenue >= BigDecimal.ZERO) {

                    FAdsUtils.logIfDebug("Calculating $type, -------- an event revenue: $eventRevenue")

                    val newRevenueFromCache = addToUserValue(eventRevenue)
                    FAdsUtils.logIfDebug("Calculating $type, newRevenueFromCache: $newRevenueFromCache")

                    // A total of 0 skips the threshold work, so zero-revenue events alone never
                    // dispatch.
                    if (newRevenueFromCache > BigDecimal.ZERO) {
                        val thresholdValueToCompareWith = calculateThresholdValue()
                        reportThresholdRange(
                            newRevenueFromCache,
                            thresholdValueToCompareWith,
                            impressionData
                        )
                    }
                } else {
                    FAdsUtils.logIfDebug("Calculating $type, -------- an event revenue error: $eventRevenue")
                }
            } catch (ex: Exception) {
                FAdsUtils.logIfDebug("tryThreadSafety error: ${ex.localizedMessage}")
            } catch (ex: NoSuchMethodError) {
                // These linkage errors are not Exceptions, so they need separate catches to be
                // logged instead of propagating out of the task.
                FAdsUtils.logIfDebug("tryThreadSafety error: ${ex.localizedMessage}")
            } catch (ex: NoSuchFieldError) {
                FAdsUtils.logIfDebug("tryThreadSafety error: ${ex.localizedMessage}")
            } catch (ex: NoClassDefFoundError) {
                FAdsUtils.logIfDebug("tryThreadSafety error: ${ex.localizedMessage}")
            }
        }
    }
}
