/*
 * Accumulates ad impression revenue in key-value storage for one reporter type and reports the
 * impression once the running total reaches a configured threshold, then raises that threshold by
 * a configured step. dispatchEvent queues each event on the task scheduler, where processEvent
 * parses the revenue, adds it to the stored total, gets the current threshold from
 * calculateThreshold and passes both to checkThresholds. checkThresholds calls saveAndReport once
 * for each step reached, or once when steps are not in use. saveAndReport computes the reported
 * value with calculateDelta, stores the next threshold and the last reported point, and puts
 * "value" into the impression map before calling the subclass's reportImpression. Subclasses
 * supply the storage keys, the threshold and step numbers (exactly -1.0 means disabled) and the
 * rounding scale, and events share state only through those stored keys.
 */
package revenue

import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsParams
import com.lanbezo.applovinmax.KeyValueStore
import com.lanbezo.applovinmax.toBigDecimal
import com.lanbezo.applovinmax.TaskScheduler
import logging.Logger
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Base for one revenue counter: type only labels log lines, while taskExecutor, systemStorage and
 * fAdsParams are used by every step of the event path below.
 */
abstract class FAdsUserReporting(
    val taskExecutor: TaskScheduler,
    val systemStorage: KeyValueStore,
    val fAdsParams: FAdsParams,
    val type: String
) {

    @JvmField
    var listener: FAdsApplovinMaxListener? = null

    abstract fun isEnabled(): Boolean
    abstract fun getRevenueKey(): String
    abstract fun getThresholdKey(): String
    abstract fun getLastSavedKey(): String
    abstract fun getFlagKey(): String
    /**
     * A positive threshold or step turns that feature on and exactly -1.0 marks it disabled; the
     * has and is-disabled checks below test only these two cases, so a value of 0 counts as
     * neither.
     */
    abstract fun getThresholdValue(): Double
    abstract fun getStepValue(): Double
    /**
     * Decimal places used by formatDecimal, getConfigThreshold and addRevenueToCache, each time
     * with HALF_EVEN rounding.
     */
    abstract fun getScale(): Int
    /**
     * Called by saveAndReport after it has put the formatted delta into impressionData under
     * "value".
     */
    abstract fun reportImpression(adsParams: FAdsParams, impressionData: HashMap<String, String>)

    /**
     * Only queues the work: parsing, storing and reporting run later on the scheduler through
     * processEvent, so the caller never sees their failures.
     */
    fun dispatchEvent(revenue: String?, impressionData: HashMap<String, String>) {
        taskExecutor.post {
            processEvent(this, revenue, impressionData)
        }
    }

    /**
     * Picks the level the running total must reach. With threshold 1.0 and step 0.5: nothing saved
     * yet gives 1.0; a last saved 2.0 gives the stored config threshold, or 1.5, which is stored
     * on first use; with the threshold at -1.0 and last saved 2.0 it gives 2.5; otherwise zero.
     */
    fun calculateThreshold(): BigDecimal {
        val lastSavedThresholdValue = getLastSavedThreshold()
        var result: BigDecimal

        Logger.printLog("Calculating ${type}, lastSavedThresholdValue: ${formatDecimal(lastSavedThresholdValue)}")

        val stepAmount = getStepAmount()
        val thresholdAmount = getThresholdAmount()

        Logger.printLog(
            "Calculating ${type}, $type step from the config: %s ",
            formatDecimal(stepAmount)
        )
        Logger.printLog(
            "Calculating ${type}, $type threshold from the config: %s ",
            formatDecimal(thresholdAmount)
        )

        // While the configured threshold is at or above the last reported point, the config value
        // itself is the threshold.
        if (thresholdAmount >= lastSavedThresholdValue) {
            result = thresholdAmount
            Logger.printLog(
                "Calculating ${type}, $type threshold: %s ",
                formatDecimal(result)
            )
        } else {
            result = when {
                isThresholdDisabled() && lastSavedThresholdValue > BigDecimal.ZERO -> {
                    Logger.printLog(
                        "Calculating ${type}, calculate step + lastSavedThresholdValue: %s ",
                        formatDecimal(lastSavedThresholdValue + stepAmount)
                    )
                    lastSavedThresholdValue + stepAmount
                }
                hasThreshold() -> {
                    calculateStepThreshold(stepAmount, thresholdAmount)
                }
                else -> BigDecimal.ZERO
            }
        }

        Logger.printLog(
            "Calculating ${type}, thresholdValue after calculate: %s ",
            formatDecimal(result)
        )
        return result
    }

    /**
     * Returns the threshold stored under getThresholdKey and seeds it with threshold + step on
     * first use. Later changes to it come from updateNextThreshold.
     */
    fun calculateStepThreshold(
        step: BigDecimal,
        threshold: BigDecimal
    ): BigDecimal {
        var result = getConfigThreshold()

        // getConfigThreshold returns exactly BigDecimal.ZERO when nothing positive is stored, so
        // this equality test catches the empty case.
        if (result == BigDecimal.ZERO) {
            result = threshold + step
            saveConfigThreshold(result.stripTrailingZeros().toPlainString())
        }

        Logger.printLog(
            "Calculating ${type}, calculate step + $type Threshold: %s ",
            formatDecimal(result)
        )

        return result
    }

    /**
     * Rounds to getScale places and drops trailing zeros. With scale 2, 1.005 becomes 1.00 and
     * prints as "1". Any exception falls back to plain toString.
     */
    @Synchronized
    fun formatDecimal(value: BigDecimal): String {
        return try {
            value.setScale(getScale(), RoundingMode.HALF_EVEN)
                .stripTrailingZeros()
                .toPlainString()
        } catch (e: Exception) {
            value.toString()
        }
    }

    fun isFlagSet(): Boolean {
        return systemStorage.getBoolean(getFlagKey())
    }

    /**
     * Writes only when the flag is not yet stored as true.
     */
    fun setFlag() {
        if (!isFlagSet()) {
            systemStorage.setBoolean(getFlagKey(), true)
        }
    }

    /**
     * Works out the amount reported as "value". With a last saved 1.5, a positive threshold and
     * the flag set, a comparable revenue of 2.0 gives |2.0 - 1.5| = 0.5. With the flag unset it
     * gives the full 2.0.
     */
    fun calculateDelta(comparableRevenue: BigDecimal): BigDecimal {
        val lastSavedThresholdValue = getLastSavedThreshold()
        val calculateDeltaBetweenDispatch: BigDecimal

        // Branch order matters. A zero last point with the step disabled and no threshold reports
        // nothing.
        if (lastSavedThresholdValue == BigDecimal.ZERO && isStepDisabled() && !hasThreshold()) {
            Logger.printLog("Calculating ${type}, lastSavedThresholdValue is 0 and StepNotExists")
            calculateDeltaBetweenDispatch = BigDecimal.ZERO
        } else if (lastSavedThresholdValue == BigDecimal.ZERO && hasThreshold()) {
            Logger.printLog("Calculating ${type}, lastSavedThresholdValue is 0 and ThresholdExists")
            calculateDeltaBetweenDispatch = comparableRevenue
        } else if (lastSavedThresholdValue > BigDecimal.ZERO && hasThreshold()) {
            calculateDeltaBetweenDispatch = if (isFlagSet()) {
                val deltaValue = (comparableRevenue - lastSavedThresholdValue)
                    .abs()
                Logger.printLog(
                    "Calculating ${type}, %s ",
                    "abs(comparableRevenue - lastSavedThresholdValue):  ${formatDecimal(deltaValue)}"
                )
                deltaValue
            } else comparableRevenue
        } else if (lastSavedThresholdValue > BigDecimal.ZERO && isStepDisabled()) {
            calculateDeltaBetweenDispatch = comparableRevenue
            Logger.printLog("Calculating ${type}, lastSavedThresholdValue ok and StepNotExists")
        } else {
            Logger.printLog("Calculating ${type}, calculateDeltaBetweenDispatch is 0")
            calculateDeltaBetweenDispatch = BigDecimal.ZERO
        }

        Logger.printLog(
            "Calculating ${type}, calculateDeltaBetweenDispatch is : %s ",
            calculateDeltaBetweenDispatch
        )

        return calculateDeltaBetweenDispatch
    }

    @Synchronized
    fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
    }

    fun getListener(): FAdsApplovinMaxListener? {
        return listener
    }

    /**
     * Not the opposite of isStepDisabled: a step of 0 makes both return false.
     */
    fun hasStep(): Boolean {
        return getStepValue() > 0
    }

    fun isStepDisabled(): Boolean {
        return getStepValue() == -1.0
    }

    @Synchronized
    fun hasThreshold(): Boolean {
        return getThresholdValue() > 0
    }

    fun isThresholdDisabled(): Boolean {
        return getThresholdValue() == -1.0
    }

    /**
     * True only when the given threshold equals the configured one and the flag is not set.
     * BigDecimal equality here also compares scale.
     */
    fun isAtThreshold(thresholdValue: BigDecimal): Boolean {
        val configThreshold = BigDecimal(getThresholdValue().toString())
        return thresholdValue == configThreshold && !isFlagSet()
    }

    fun getStepAmount(): BigDecimal {
        return if (isStepDisabled()) BigDecimal.ZERO else BigDecimal(getStepValue().toString())
    }

    fun getThresholdAmount(): BigDecimal {
        return if (isThresholdDisabled()) BigDecimal.ZERO else BigDecimal(getThresholdValue().toString())
    }

    /**
     * Gives the first amount checkThresholds reports. With threshold 1.0 and step 0.5, that is 1.0
     * while isAtThreshold holds and 1.5 otherwise.
     */
    fun adjustToStep(thresholdValue: BigDecimal): BigDecimal {
        return if (isAtThreshold(thresholdValue)) {
            thresholdValue
        } else {
            thresholdValue + BigDecimal(getStepValue().toString())
        }
    }

    fun getStoredRevenue(): Double {
        return systemStorage.getString(getRevenueKey()).toBigDecimal().toDouble()
    }

    /**
     * An empty stored string means nothing has been reported yet and reads as zero. A non-empty
     * string must parse as a decimal, or the constructor throws and processEvent catches it.
     */
    fun getLastSavedThreshold(): BigDecimal {
        return if (systemStorage.getString(getLastSavedKey()).isNotEmpty()) {
            BigDecimal(systemStorage.getString(getLastSavedKey()))
        } else BigDecimal.ZERO
    }

    /**
     * Stored values that are zero or negative collapse to BigDecimal.ZERO. Positive ones are
     * rounded to getScale places.
     */
    fun getConfigThreshold(): BigDecimal {
        val stringThreshold = systemStorage.getString(getThresholdKey()).toBigDecimal()

        return if (stringThreshold > BigDecimal.ZERO) {
            stringThreshold.setScale(getScale(), RoundingMode.HALF_EVEN)
        } else {
            BigDecimal.ZERO
        }
    }

    /**
     * Reads, adds and writes back the running total. With scale 2, a stored 1.2 plus 0.015 is
     * 1.215, which HALF_EVEN rounds to 1.22 and saves as "1.22".
     */
    fun addRevenueToCache(eventRevenue: BigDecimal): BigDecimal {
        val cacheRevenue = systemStorage.getString(getRevenueKey()).toBigDecimal()
        val newRevenueFromCache = (cacheRevenue + eventRevenue)
            .setScale(getScale(), RoundingMode.HALF_EVEN)

        saveRevenue(newRevenueFromCache)

        return newRevenueFromCache
    }

    fun saveRevenue(newRevenueFromCache: BigDecimal) {
        systemStorage.setString(
            getRevenueKey(),
            newRevenueFromCache.stripTrailingZeros().toPlainString()
        )
    }

    fun saveConfigThreshold(calculatedThresholdValue: String) {
        systemStorage.setString(getThresholdKey(), calculatedThresholdValue)
    }

    /**
     * The last reported point is kept only while a positive threshold is configured. Otherwise the
     * call only logs.
     */
    fun saveLastSavedThreshold(revenue: BigDecimal) {
        if (hasThreshold()) {
            Logger.printLog(
                "Calculating ${type}, saveLastSavedThresholdValue: %s",
                formatDecimal(revenue)
            )
            systemStorage.setString(getLastSavedKey(), formatDecimal(revenue))
        } else Logger.printLog("Calculating ${type}, saveLastSavedThresholdValue error, an empty threshold in the config")
    }

    /**
     * Runs only when both threshold and step are positive. It stores thresholdValue plus one step,
     * or a level further on from calculateIncrements when the given amount already reaches that
     * sum.
     */
    fun updateNextThreshold(calculatedDelta: BigDecimal, thresholdValue: BigDecimal) {
        if (hasThreshold() && hasStep()) {
            val nextThresholdValue = (thresholdValue + BigDecimal(getStepValue().toString()))

            val calculatedThresholdValue = if (calculatedDelta >= nextThresholdValue) {
                calculateIncrements(nextThresholdValue, calculatedDelta)
                    .stripTrailingZeros()
                    .toPlainString()
            } else nextThresholdValue.stripTrailingZeros().toPlainString()

            Logger.printLog(
                "Calculating ${type}, calculateNextThresholdValue: %s ",
                calculatedThresholdValue
            )

            saveConfigThreshold(calculatedThresholdValue)
        }
    }

    /**
     * The delta is computed first because calculateDelta reads the last saved point, which
     * saveLastSavedThreshold overwrites next. updateNextThreshold receives the comparable revenue,
     * not the delta.
     */
    fun saveAndReport(
        revenue: BigDecimal,
        thresholdValue: BigDecimal,
        impressionData: HashMap<String, String>
    ) {
        val calculatedDelta = formatDecimal(calculateDelta(revenue))
        updateNextThreshold(revenue, thresholdValue)
        saveLastSavedThreshold(revenue)

        impressionData.put("value", calculatedDelta)
        reportImpression(fAdsParams, impressionData)
    }

    /**
     * Advances result by whole steps toward maxValue. With result 1.0, step 0.5 and max 2.0: the
     * delta is 1.0, giving 2 increments and 2.0, which equals max and is returned. With result 1.5
     * and max 2.7: 2.4 rounds down to 2, giving 2.5, which is below max, so 2.7 is returned after
     * a log line.
     */
    fun calculateIncrements(result: BigDecimal, maxValue: BigDecimal): BigDecimal {
        val step = BigDecimal(getStepValue().toString())

        // Проверяем, что шаг положительный
        if (step <= BigDecimal.ZERO) {
            Logger.printLog(
                "Invalid step size $step for type ${type}. Must be positive."
            )
            return result
        }

        // Последнее вычисленное значение, возвращается при ошибке
        var currentResult = result

        // If anything in this block throws, the method returns the last value assigned to
        // currentResult.
        try {
            Logger.printLog(
                "Calculating ${type}, initial result: $result, step: $step, max value: $maxValue"
            )

            val delta = maxValue.subtract(result)
            val increments = delta.divide(step, MathContext.DECIMAL128)
                .setScale(0, RoundingMode.DOWN)
            val newResult = result.add(increments.multiply(step))
            currentResult = newResult

            val finalResult = when {
                // Если результат больше максимального значения, вычитаем шаг
                newResult > maxValue -> newResult.subtract(step)
                // Если результат меньше максимального значения, выводим предупреждение
                newResult < maxValue -> {
                    Logger.printLog(
                        "Calculation tuning required for ${type}, result: $newResult, max value: $maxValue"
                    )
                    maxValue
                }
                // Если результат равен максимальному значению, возвращаем его
                else -> newResult
            }
            currentResult = finalResult

            Logger.printLog(
                "Calculation complete for ${type}, final result: $finalResult"
            )

            return finalResult
        } catch (e: Exception) {
            Logger.printLog("Error in calculating increments: ${e.message}")
        }

        return currentResult
    }

    /**
     * Does nothing until the cached total reaches thresholdValue. With threshold 1.0, step 0.5,
     * the flag unset and a total of 2.2, it reports at 1.0, 1.5 and 2.0 and stops at 2.5. Each
     * report is made against the same thresholdValue.
     */
    fun checkThresholds(
        revenueFromCache: BigDecimal,
        thresholdValue: BigDecimal,
        impressionData: HashMap<String, String>
    ) {
        if (revenueFromCache >= thresholdValue) {
            if (hasThreshold() && hasStep() && isEnabled()) {
                var comparableRevenue = adjustToStep(thresholdValue)

                while (comparableRevenue <= revenueFromCache) {
                    Logger.printLog(
                        "Calculating ${type}, revenueFromCache >= $type threshold: " +
                                " %s, comparableRevenue: %s",
                        "${formatDecimal(revenueFromCache)} >= ${
                            formatDecimal(
                                thresholdValue
                            )
                        }",
                        comparableRevenue.toString()
                    )

                    saveAndReport(comparableRevenue, thresholdValue, impressionData)
                    comparableRevenue += BigDecimal(getStepValue().toString())
                }
            } else {
                // Without a positive threshold and step, or when isEnabled is false, the whole
                // cached total is reported once.
                Logger.printLog(
                    "Calculating ${type}, revenueFromCache >= $type threshold :  %s ",
                    "${formatDecimal(revenueFromCache)} >= ${formatDecimal(thresholdValue)}"
                )
                saveAndReport(revenueFromCache, thresholdValue, impressionData)
            }
        }
    }

    companion object {

        private fun processEvent(
            ads: FAdsUserReporting,
            revenue: String?,
            impressionData: HashMap<String, String>
        ) {
            try {
                // Null revenue counts as zero. A non-numeric string throws NumberFormatException
                // inside the try and is only logged.
                val eventRevenue =
                    if (revenue != null) BigDecimal(revenue) else BigDecimal.ZERO


                // Negative revenue is logged and is neither stored nor reported.
                if (eventRevenue >= BigDecimal.ZERO) {
                    Logger.printLog(
                        "Calculating ${ads.type}, -------- an event revenue: %s ",
                        eventRevenue
                    )

                    val newRevenueFromCache = ads.addRevenueToCache(eventRevenue)

                    Logger.printLog(
                        "Calculating ${ads.type}, newRevenueFromCache: %s ",
                        newRevenueFromCache
                    )

                    // Thresholds are checked only once the stored total is above zero.
                    if (newRevenueFromCache > BigDecimal.ZERO)
                        ads.checkThresholds(
                            newRevenueFromCache,
                            ads.calculateThreshold(),
                            impressionData
                        )
                } else Logger.printLog(
                    "Calculating ${ads.type}, -------- an event revenue error: %s ",
                    eventRevenue
                )
            } catch (e: Exception) {
                // These exceptions and linkage errors end at a log line instead of reaching the
                // scheduler thread.
                Logger.printLog("tryThreadSafety error: %s ", e.localizedMessage)
            } catch (ex: NoSuchMethodError) {
                Logger.printLog("tryThreadSafety error: %s ", ex.localizedMessage)
            } catch (ex: NoSuchFieldError) {
                Logger.printLog("tryThreadSafety error: %s ", ex.localizedMessage)
            } catch (ex: NoClassDefFoundError) {
                Logger.printLog("tryThreadSafety error: %s ", ex.localizedMessage)
            }
        }
    }
}
