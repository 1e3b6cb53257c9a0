/*
 * Keeps a running total of impression revenue in SystemStorage and reports, through the subclass's
 * onThresholdReached, each time that total crosses a configured threshold. track adds each revenue
 * on taskExecutor. computeThresholdValue then picks the threshold to compare against from the
 * config and the stored next and last-saved values. dispatchThresholds calls buildImpressionData
 * once, or once per step when recursion is enabled. buildImpressionData computes the reported
 * value, advances the stored next threshold and records the last reached value, so later
 * impressions meet the moved threshold.
 */
package revenue

import com.almedex.applovinmax.AsyncDispatcher
import com.almedex.applovinmax.FAdsApplovinMaxListener
import com.almedex.applovinmax.FAdsParams
import com.almedex.applovinmax.SystemStorage
import com.almedex.applovinmax.runSafely
import com.almedex.applovinmax.toBigDecimal
import logging.Logger
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Template base class of revenue tracker. Features:
 * - tracks total revenue and counts deltas
 * - tracks thresholds
 * - tracks thresholds with regular step
 * - recurrent Step Values
 */
abstract class RevenueThresholdTracker(
    private val taskExecutor: AsyncDispatcher,
    private val systemStorage: SystemStorage,
    private val fAdsParams: FAdsParams,
    private val type: String
) {

    /**
     * Exposed to subclasses through getListener; nothing in this class calls it.
     */
    private var listener: FAdsApplovinMaxListener? = null

    /**
     * True only for a positive configured threshold, so both 0 and the -1.0 unset marker count as
     * no threshold.
     */
    @Synchronized
    protected fun hasThreshold(): Boolean = getThreshold() > 0.0

    private fun hasStep(): Boolean = getStep() > 0.0

    /**
     * Moves the stored thresholds forward and reports the reached value.
     */
    private fun buildImpressionData(
        newDelta: BigDecimal,
        origThreshold: BigDecimal,
        impressionData: HashMap<String, String>
    ) {
        // calculateDelta must read the last-saved value before saveLastSavedThreshold overwrites
        // it below; with the order swapped, a flagged delta would be measured against itself and
        // come out near zero.
        val preparedDelta = formatValue(calculateDelta(newDelta))
        updateNextThreshold(newDelta, origThreshold)
        saveLastSavedThreshold(newDelta)
        // This writes into the map passed to track, and in the recursive loop each call overwrites
        // the previous value.
        impressionData["value"] = preparedDelta
        onThresholdReached(fAdsParams, impressionData)
    }

    /**
     * Reports an impression whose accumulated revenue reached a threshold.
     */
    abstract fun onThresholdReached(
        adsParams: FAdsParams,
        impressionData: HashMap<String, String>
    )

    /**
     * Scale used when rounding revenue values.
     */
    abstract fun getDecimalPlaces(): Int

    /**
     * A value of -1.0 from getStep or getThreshold means unset; the key getters name the
     * SystemStorage entries for the next threshold, last reached value, flag and running total.
     */
    abstract fun getStep(): Double
    abstract fun getThreshold(): Double
    abstract fun isRecursiveEnabled(): Boolean
    abstract fun getThresholdKey(): String
    abstract fun getLastSavedKey(): String
    abstract fun getFlagKey(): String
    abstract fun getRevenueKey(): String

    /**
     * Total revenue stored under the revenue key.
     */
    fun getCachedRevenue(): Double {
        return systemStorage.getString(getRevenueKey()).toBigDecimal().toDouble()
    }

    /**
     * Once the flag is set, calculateDelta reports differences from the last-saved value and
     * adjustThreshold starts one step past the config threshold.
     */
    protected fun markFlagSet() {
        if (!isFlagSet()) {
            systemStorage.putBoolean(getFlagKey(), true)
        }
    }

    private fun isStepUnset(): Boolean = getStep() == -1.0
    private fun isThresholdUnset(): Boolean = getThreshold() == -1.0
    /**
     * True while the threshold still equals the configured one and markFlagSet has not run.
     */
    private fun isThresholdDefault(comparableThreshold: BigDecimal): Boolean =
        comparableThreshold == getThreshold().toBigDecimal() && !isFlagSet()

    /**
     * Returns the stored next threshold rounded up to getDecimalPlaces, or zero when it is not
     * positive, which tells calculateStepThreshold to seed it.
     */
    private fun getStoredThreshold(): BigDecimal {
        val threshold = systemStorage.getString(getThresholdKey()).toBigDecimal()
        return if (threshold > BigDecimal.ZERO) {
            threshold.setScale(getDecimalPlaces(), RoundingMode.CEILING)
        } else {
            BigDecimal.ZERO
        }
    }

    private fun getLastSavedThreshold(): BigDecimal {
        // An empty entry means nothing was reached yet and reads as zero; otherwise the string
        // written by saveLastSavedThreshold is parsed.
        return if (systemStorage.getString(getLastSavedKey()).isNotEmpty()) {
            BigDecimal(systemStorage.getString(getLastSavedKey()))
        } else {
            BigDecimal.ZERO
        }
    }

    /**
     * Runs only when both the threshold and the step are positive. The next threshold is
     * currentThreshold plus one step, pushed further if revenue already reaches it. With step 0.5
     * and current 1.0, revenue 1.2 gives 1.5, and revenue 2.2 gives advanceToMax(1.5, 2.2) = 2.5.
     */
    private fun updateNextThreshold(revenueFromCache: BigDecimal, currentThreshold: BigDecimal) {
        if (hasThreshold() && hasStep()) {
            val calculateThresholdValue = currentThreshold.add(getStep().toBigDecimal())
            val value = if (revenueFromCache >= calculateThresholdValue) {
                advanceToMax(calculateThresholdValue, revenueFromCache).toString()
            } else {
                calculateThresholdValue.toString()
            }
            Logger.d("Calculating $type, calculateNextThresholdValue: %s ", value)
            saveNextThreshold(value)
        }
    }

    /**
     * Adds whole steps until the value is at least revenueFromCache, giving the first step
     * boundary at or above it; a positive step is needed for the loop to end, which
     * updateNextThreshold checks through hasStep.
     */
    private fun advanceToMax(startThreshold: BigDecimal, revenueFromCache: BigDecimal): BigDecimal {
        var calculateNextThresholdValue = startThreshold
        Logger.d("Calculating $type, calculateNextThresholdValue before: %s ", calculateNextThresholdValue)
        while (calculateNextThresholdValue < revenueFromCache) {
            Logger.d("Calculating $type, calculateNextThresholdValue while result < maxValue: %s ", calculateNextThresholdValue)
            calculateNextThresholdValue += getStep().toBigDecimal()
        }
        Logger.d("Calculating $type, calculateNextThresholdValueThroughRecursion after: %s ", calculateNextThresholdValue)
        return calculateNextThresholdValue
    }

    private fun saveNextThreshold(value: String) {
        systemStorage.putString(getThresholdKey(), value)
    }

    /**
     * Stores the reached value rounded HALF_EVEN to the decimal places; with no positive threshold
     * nothing is written, so the previous last-saved value stays.
     */
    private fun saveLastSavedThreshold(deltaFromCache: BigDecimal) {
        return if (hasThreshold()) {
            val threshold = formatValue(deltaFromCache)
            Logger.d("Calculating $type, saveLastSavedThresholdValue: %s", threshold)
            systemStorage.putString(getLastSavedKey(), threshold)
        } else {
            Logger.d("Calculating $type, saveLastSavedThresholdValue error, an empty threshold in the config")
        }
    }

    /**
     * Uses the stored next threshold when it is positive; otherwise seeds it with config threshold
     * plus step and saves it. For example, threshold 1.0 and step 0.5 with nothing stored returns
     * and saves 1.5.
     */
    private fun calculateStepThreshold(
        config: BigDecimal,
        configThreshold: BigDecimal
    ): BigDecimal {
        var thresholdValue = getStoredThreshold()
        if (thresholdValue == BigDecimal.ZERO) {
            thresholdValue = configThreshold.add(config)
            val result = thresholdValue.toString()
            saveNextThreshold(result)
        }
        Logger.d("Calculating $type, calculate step + $type Threshold: %s ", formatValue(thresholdValue))
        return thresholdValue
    }

    /**
     * Picks the value to report. It is zero with no last-saved value, no step and no threshold. It
     * is the full amount with a threshold and no last-saved value, or after a save but before the
     * flag is set. It is the absolute difference from the last-saved value once flagged, the full
     * amount after a save when the step is unset and no threshold is positive, and zero otherwise.
     * For example, flagged with last saved 1.0 and input 1.5, it reports 0.5.
     */
    private fun calculateDelta(deltaFromCache: BigDecimal): BigDecimal {
        var result = deltaFromCache
        val lastSavedThresholdValue = getLastSavedThreshold()
        if (lastSavedThresholdValue == BigDecimal.ZERO && isStepUnset() && !hasThreshold()) {
            Logger.d("Calculating $type, lastSavedThresholdValue is 0 and StepNotExists")
            result = BigDecimal.ZERO
        } else if (lastSavedThresholdValue == BigDecimal.ZERO && hasThreshold()) {
            Logger.d("Calculating $type, lastSavedThresholdValue is 0 and ThresholdExists")
        } else if (lastSavedThresholdValue > BigDecimal.ZERO && hasThreshold()) {
            if (isFlagSet()) {
                result = (deltaFromCache - lastSavedThresholdValue)
                result = result.abs()
                Logger.d("Calculating $type, %s ", "abs(comparableRevenue - lastSavedThresholdValue):  ${formatValue(result)}")
            }
        } else if (lastSavedThresholdValue > BigDecimal.ZERO && isStepUnset()) {
            Logger.d("Calculating $type, lastSavedThresholdValue ok and StepNotExists")
        } else {
            result = BigDecimal.ZERO
            Logger.d("Calculating $type, calculateDeltaBetweenDispatch is 0")
        }
        Logger.d("Calculating $type, calculateDeltaBetweenDispatch is : %s ", result)
        return result
    }

    private fun getConfigThreshold(): BigDecimal =
        if (isThresholdUnset()) BigDecimal.ZERO else getThreshold().toBigDecimal()

    private fun getStepValue(): BigDecimal =
        if (isStepUnset()) BigDecimal.ZERO else getStep().toBigDecimal()

    /**
     * Returns the config threshold while it is at least the last-saved value, last-saved plus step
     * when the threshold is unset, and the stored or seeded next threshold when a threshold
     * exists. It returns zero otherwise. With threshold 1.0, last saved 1.0 gives 1.0, and last
     * saved 1.5 gives the stored next threshold.
     */
    private fun computeThresholdValue(): BigDecimal {
        val lastSavedThresholdValue = getLastSavedThreshold()
        Logger.d("Calculating $type, lastSavedThresholdValue: ${formatValue(lastSavedThresholdValue)}")
        var thresholdValue: BigDecimal
        val step = getStepValue()
        val configThreshold = getConfigThreshold()
        Logger.d("Calculating $type, $type step from the config: %s ", formatValue(step))
        Logger.d("Calculating $type, $type threshold from the config: %s ", formatValue(configThreshold))
        if (configThreshold >= lastSavedThresholdValue) {
            thresholdValue = configThreshold
            Logger.d("Calculating $type, $type threshold: %s ", formatValue(configThreshold))
        } else if (isThresholdUnset() && lastSavedThresholdValue > BigDecimal.ZERO) {
            thresholdValue = lastSavedThresholdValue + step
            Logger.d("Calculating $type, calculate step + lastSavedThresholdValue: %s ", formatValue(thresholdValue))
        } else if (hasThreshold()) {
            thresholdValue = calculateStepThreshold(step, configThreshold)
        } else {
            thresholdValue = BigDecimal.ZERO
        }
        Logger.d("Calculating $type, thresholdValue after calculate: %s ", formatValue(thresholdValue))
        return thresholdValue
    }

    /**
     * Adds the revenue to the stored total and saves the new total.
     */
    private fun addRevenueToCache(revenue: BigDecimal): BigDecimal {
        // The new total is rounded up (CEILING) before saving, so rounding accumulates upward:
        // with 2 places, a stored 0.10 plus 0.001 becomes 0.11.
        val totalRevenue = systemStorage.getString(getRevenueKey()).toBigDecimal()
            .add(revenue)
            .setScale(getDecimalPlaces(),RoundingMode.CEILING)

        saveCachedRevenue(totalRevenue)
        return totalRevenue
    }

    private fun saveCachedRevenue(revenue: BigDecimal) {
        systemStorage.putString(getRevenueKey(), revenue.toString())
    }

    protected fun getListener(): FAdsApplovinMaxListener? {
        return listener
    }

    @Synchronized
    private fun formatValue(value: BigDecimal): String {
        return try {
            value
                .setScale(getDecimalPlaces(), RoundingMode.HALF_EVEN)
                .toPlainString()
        } catch (e: Exception) {
            value.toString()
        }
    }

    // adds the impression revenue to the stored total in the background and dispatches reached thresholds
    @Synchronized
    fun track(value: String?, impressionData: HashMap<String, String>) {
        // @Synchronized covers this call only, not the lambda, which runs whenever taskExecutor
        // runs it.
        taskExecutor.runOnBackground {
            runSafely {
                // A null value counts as zero revenue; a negative one is only logged and leaves
                // the stored total unchanged.
                val revenue = if (value != null) BigDecimal(value) else BigDecimal.ZERO

                if (revenue >= BigDecimal.ZERO) {
                    Logger.d("Calculating $type, -------- an event revenue: %s ", revenue)

                    val newRevenueFromCache = addRevenueToCache(revenue)
                    Logger.d("Calculating $type, newRevenueFromCache: %s ", newRevenueFromCache)

                    // A zero total skips threshold checks entirely.
                    if (newRevenueFromCache > BigDecimal.ZERO) {
                        val maxValue = computeThresholdValue()
                        dispatchThresholds(newRevenueFromCache, maxValue, impressionData)
                    }
                } else {
                    Logger.d("Calculating $type, -------- an event revenue error: %s ", revenue)
                }
            }
        }
    }

    private fun dispatchThresholds(
        revenueFromCache: BigDecimal,
        configThreshold: BigDecimal,
        impressionData: HashMap<String, String>
    ) {
        // Nothing is reported until the total reaches the chosen threshold.
        if (revenueFromCache >= configThreshold) {
            // With recursion, there is one report per step boundary from the start value up to the
            // total. For example, threshold 1.0, step 0.5, an unset flag and a total of 2.2 report
            // at 1.0, 1.5 and 2.0, then stop at 2.5.
            if (hasThreshold() && hasStep() && isRecursiveEnabled()) {
                var step = adjustThreshold(configThreshold)
                while (step <= revenueFromCache) {
                    Logger.d("Calculating $type, revenueFromCache >= $type threshold:  %s, comparableRevenue: %s",
                        "${formatValue(revenueFromCache)} >= ${formatValue(configThreshold)}",
                        step.toString()
                    )
                    buildImpressionData(step, configThreshold, impressionData)
                    step += getStep().toBigDecimal()
                }
            } else {
                Logger.d(
                    "Calculating $type, revenueFromCache >= $type threshold :  %s ",
                    "${formatValue(revenueFromCache)} >= ${formatValue(configThreshold)}"
                )
                // Without recursion, one report is made with the whole total as input.
                buildImpressionData(revenueFromCache, configThreshold, impressionData)
            }
        }
    }

    private fun isFlagSet(): Boolean = systemStorage.getBoolean(getFlagKey())
    /**
     * Starts at the threshold itself only while it equals the config threshold and the flag is
     * unset; otherwise it starts one step past it.
     */
    private fun adjustThreshold(threshold: BigDecimal): BigDecimal {
        return if (isThresholdDefault(threshold)) {
            threshold
        } else {
            threshold.add(getStep().toBigDecimal())
        }
    }

    @Synchronized
    fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
    }
}
