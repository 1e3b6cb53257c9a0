/*
 * Keeps a user's running ad revenue total for one reporting type and sends an event each time the
 * total reaches a threshold, which then moves up by a configured step. storeRevenue is the entry
 * point. On a background thread it adds the impression revenue to a total kept in systemStorage
 * and works out the current threshold from config and stored values. If the total reaches it, the
 * code computes the increase since the last dispatch, stores the next threshold and the dispatched
 * total, puts the increase under "value" and calls the subclass's sendEvent. Subclasses supply the
 * config values, the storage keys and the scale.
 */
package com.almedex.applovinmax

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.HashMap

/**
 * Revenue state persists in systemStorage under the subclass's keys, so reporters with different
 * keys keep separate totals and thresholds.
 */
abstract class FadsUserReporting(private val taskExecutor: FadsTaskExecutor,
                                 private val systemStorage: FadsSystemStorage,
                                 private val fAdsParams: FAdsParams,
                                 val type : String) {

    /**
     * Replaced by setUpListener under the instance lock; visible to subclasses.
     */
    protected var fAdsListener: FAdsApplovinMaxListener? = null

    /**
     * Step added to a threshold after each dispatch; -1 marks it absent, and only values above
     * zero move the threshold forward.
     */
    abstract val step : Double

    /**
     * Total needed for the first dispatch; -1 marks it absent, and only values above zero count as
     * present.
     */
    abstract val threshold : Double

    /**
     * Storage key of the flag that switches the reported delta from the whole total to the gap
     * since the last dispatch.
     */
    abstract val KEY_THRESHOLD_ACHIEVED : String

    /**
     * Storage key of the running revenue total, kept as a string.
     */
    abstract val KEY_USER_VALUE_ON_DISK : String

    /**
     * Storage key of the next threshold, used once the stored total has passed the config
     * threshold.
     */
    abstract val KEY_LAST_SEND_THRESHOLD_VALUE : String

    /**
     * Storage key of the total recorded at the last dispatch.
     */
    abstract val KEY_LAST_THRESHOLD_VALUE : String

    /**
     * Decimal places used when storing totals and formatting values.
     */
    abstract val KEY_LENGTH : Int

    /**
     * Returns the unscaled BigDecimal.ZERO when nothing is stored; callers compare with ==, which
     * is scale-sensitive equals, so only this default counts as zero.
     */
    private fun getLastSavedThresholdValue() : BigDecimal{
        var lastSavedThresholdValue = BigDecimal.ZERO
        if (systemStorage.getString(KEY_LAST_THRESHOLD_VALUE).isNotEmpty()){
            lastSavedThresholdValue = systemStorage.getString(KEY_LAST_THRESHOLD_VALUE).toBigDecimal()
        }

        return lastSavedThresholdValue
    }

    /**
     * Example with threshold 0.5 and step 0.25: a first dispatch at total 0.6 finds nothing stored
     * and reports the whole 0.6; a later dispatch at 0.9 with 0.6 stored reports 0.3 if the
     * first-event flag is set, else 0.9.
     */
    private fun calculateDeltaBetweenDispatch(revenueFromCache: BigDecimal) : BigDecimal {
        val lastSavedThresholdValue = getLastSavedThresholdValue()

        var delta = revenueFromCache

        when {
            // No stored total, step marked absent and no usable threshold: zero is reported.
            lastSavedThresholdValue == BigDecimal.ZERO && checkIfStepNotExists() && !checkIfThresholdExists() -> {
                FAdsUtils.writeLogs("Calculating $type, lastSavedThresholdValue is 0 and StepNotExists")
                delta = BigDecimal.ZERO
            }

            // No stored total but a usable threshold: the whole running total is reported.
            lastSavedThresholdValue == BigDecimal.ZERO && checkIfThresholdExists() -> {
                FAdsUtils.writeLogs("Calculating $type, lastSavedThresholdValue is 0 and ThresholdExists")
            }

            lastSavedThresholdValue > BigDecimal.ZERO && checkIfThresholdExists() -> {
                // Without the stored flag the whole total is reported even though an earlier
                // dispatch was recorded.
                if (isFirstEventSent()){
                    delta = (revenueFromCache - lastSavedThresholdValue).abs()
                    FAdsUtils.writeLogs("Calculating $type, abs(revenueFromCache - lastSavedThresholdValue):  ${formatRevenue(delta)}")
                }
            }

            // Reached only when the threshold is not above zero, since the branch above took the
            // rest; the whole total is reported.
            lastSavedThresholdValue > BigDecimal.ZERO && checkIfStepNotExists() -> {
                FAdsUtils.writeLogs("Calculating $type, lastSavedThresholdValue ok and ${"StepNotExists"}")
            }

            else -> {
                // Every other mix, including a set step with no usable threshold, reports zero.
                FAdsUtils.writeLogs("Calculating $type, calculateDeltaBetweenDispatch is 0")
                delta = BigDecimal.ZERO
            }
        }

        FAdsUtils.writeLogs("Calculating $type, calculateDeltaBetweenDispatch is : $delta")
        return delta
    }

    /**
     * Runs only when threshold and step are both above zero, and starts from the threshold just
     * reached, not the config one: with threshold 0.75 and step 0.25 it stores 1.0, or the first
     * step beyond the total if the total already passed 1.0.
     */
    private fun calculateNextThresholdValue(revenueFromCache: BigDecimal, threshold: BigDecimal) {
        if (checkIfThresholdExists() && checkIfStepExists()) {
            // Going through toString gives the double's short decimal form, e.g. 0.25 rather than
            // its exact binary expansion.
            val nextValue = threshold + step.toString().toBigDecimal()
            val nextThresholdValue = if (revenueFromCache >= nextValue) {
                calculateNextThresholdValueInCaseFromCacheIsLarge(nextValue, revenueFromCache).toString()
            } else {
                nextValue.toString()
            }
            FAdsUtils.writeLogs("Calculating $type, calculateNextThresholdValue: $nextThresholdValue")
            saveLastSendThresholdValueFromConfig(nextThresholdValue)
        }
    }

    // Adds steps until the value reaches the cached revenue
    private fun calculateNextThresholdValueInCaseFromCacheIsLarge(nextValue: BigDecimal, maxValue: BigDecimal): BigDecimal {
        var result = nextValue
        FAdsUtils.writeLogs("Calculating $type, calculateNextThresholdValue before: $result")
        // Stops at the first value not below the total: from 0.75 with step 0.25 and total 1.1 it
        // goes 1.0, then 1.25. The caller's step > 0 check keeps the loop finite.
        while (result < maxValue) {
            FAdsUtils.writeLogs("Calculating $type, calculateNextThresholdValue while result < maxValue: $result")
            result += step.toString().toBigDecimal()
        }
        FAdsUtils.writeLogs("Calculating $type, calculateNextThresholdValueThroughRecursion after: $result")
        return result
    }

    private fun checkIfStepExists(): Boolean {
        return step > 0.0
    }

    /**
     * Only exactly -1 means absent; zero or other negatives are neither present nor absent and
     * fall to the else branches.
     */
    private fun checkIfStepNotExists(): Boolean {
        return step == -1.0
    }

    @Synchronized
    protected fun checkIfThresholdExists(): Boolean {
        return threshold > 0.0
    }

    private fun checkIfThresholdNotExists(): Boolean {
        return threshold == -1.0
    }

    /**
     * Written here only by saveFlagIfFirstEventSent.
     */
    private fun isFirstEventSent() : Boolean{
        return systemStorage.getBoolean(KEY_THRESHOLD_ACHIEVED)
    }

    /**
     * Each call grows the stored total for good: with KEY_LENGTH 4, 0.3 plus 0.00001 rounds up to
     * 0.3001 and is written back.
     */
    internal fun readUserCurrentRevenue(formattedEventImpressionRevenue: BigDecimal): BigDecimal {
        return bigDecimalOrDefault(systemStorage.getString(KEY_USER_VALUE_ON_DISK))
            .plus(formattedEventImpressionRevenue)
            .setScale(KEY_LENGTH, RoundingMode.CEILING)
            .also { result -> saveUserCurrentRevenue(result) }
    }


    /**
     * A -1 config maps to zero; any other value, even zero or negative, passes through unchanged.
     */
    private fun getStepFromConfigOrDefaultValue() : BigDecimal {
        return if (checkIfStepNotExists()){
            BigDecimal.ZERO
        } else {
            step.toString().toBigDecimal()
        }
    }

    private fun getThresholdFromConfigOrDefaultValue() : BigDecimal{
        return if (checkIfThresholdNotExists()){
            BigDecimal.ZERO
        } else {
            threshold.toString().toBigDecimal()
        }
    }

    /**
     * Example with config threshold 0.5 and step 0.25: with nothing stored it returns 0.5; once
     * 0.6 is stored, 0.5 is lower, so the stored next threshold, such as 0.75, is used.
     */
    internal fun getThresholdValue() : BigDecimal{
        val lastSavedThresholdValue = getLastSavedThresholdValue()
        FAdsUtils.writeLogs("Calculating $type, lastSavedThresholdValue: ${formatRevenue(lastSavedThresholdValue)}")

        val stepFromConfigOrDefaultValue = getStepFromConfigOrDefaultValue()
        var thresholdFromConfigOrDefaultValue = getThresholdFromConfigOrDefaultValue()

        FAdsUtils.writeLogs("Calculating $type, ${"$type"} step from the config: ${formatRevenue(stepFromConfigOrDefaultValue)}")
        FAdsUtils.writeLogs("Calculating $type, ${"$type"} threshold from the config: ${formatRevenue(thresholdFromConfigOrDefaultValue)}")

        when {
            // Also covers a first run with threshold -1: both sides are zero, so zero is returned
            // and any positive total dispatches.
            thresholdFromConfigOrDefaultValue >= lastSavedThresholdValue -> {
                FAdsUtils.writeLogs("Calculating $type, $type threshold: ${formatRevenue(thresholdFromConfigOrDefaultValue)}")
            }

            // No threshold but a dispatched total stored: the target is that total plus the step,
            // or the total itself if the step is absent.
            checkIfThresholdNotExists() && lastSavedThresholdValue > BigDecimal.ZERO -> {
                thresholdFromConfigOrDefaultValue = lastSavedThresholdValue + stepFromConfigOrDefaultValue
                FAdsUtils.writeLogs("Calculating $type, calculate step + lastSavedThresholdValue: ${formatRevenue(thresholdFromConfigOrDefaultValue)}")
            }

            // Threshold set and already passed by the stored total: the stored next threshold is
            // used.
            checkIfThresholdExists() -> {
                thresholdFromConfigOrDefaultValue = extractThresholdValueInCaseThresholdExistsInConfig(stepFromConfigOrDefaultValue, thresholdFromConfigOrDefaultValue)
            }

            else -> {
                thresholdFromConfigOrDefaultValue = BigDecimal.ZERO
            }
        }
        FAdsUtils.writeLogs("Calculating $type, thresholdValue after calculate: ${formatRevenue(thresholdFromConfigOrDefaultValue)}")

        return thresholdFromConfigOrDefaultValue
    }

    /**
     * toPlainString avoids exponent notation in logs and storage; if setScale throws, plain
     * toString is used.
     */
    @Synchronized
    private fun formatRevenue(increaseSinceLastDispatch: BigDecimal): String {
        return try {
            increaseSinceLastDispatch.setScale(KEY_LENGTH, RoundingMode.HALF_EVEN).toPlainString()
        } catch (ignored: Exception) {
            increaseSinceLastDispatch.toString()
        }
    }

    /**
     * If no next threshold is stored yet, it seeds threshold + step and saves it, so later calls
     * read the same value.
     */
    private fun extractThresholdValueInCaseThresholdExistsInConfig(step: BigDecimal, threshold: BigDecimal) : BigDecimal{
        var  thresholdValue = getLastSendThresholdValueWhenEventWasSent()

        // The getter returns the unscaled ZERO whenever nothing positive is stored, so == matches
        // here.
        if (thresholdValue == BigDecimal.ZERO){
            // when lastSendThresholdValueWhenEventWasSent is empty
            thresholdValue = threshold + step
            saveLastSendThresholdValueFromConfig(thresholdValue.toString())
        }

        FAdsUtils.writeLogs("Calculating $type, calculate step + $type Threshold: ${formatRevenue(thresholdValue)}")
        return thresholdValue
    }

    /**
     * The stored value is rounded up to KEY_LENGTH places; values not above zero give
     * BigDecimal.ZERO.
     */
    private fun getLastSendThresholdValueWhenEventWasSent() : BigDecimal {
        var lastSendThresholdValueWhenEventWasSent = BigDecimal.ZERO

        val threshold =  bigDecimalOrDefault(systemStorage.getString(KEY_LAST_SEND_THRESHOLD_VALUE))

        if (threshold > BigDecimal.ZERO){
            lastSendThresholdValueWhenEventWasSent = threshold.setScale(KEY_LENGTH, RoundingMode.CEILING)
        }

        return lastSendThresholdValueWhenEventWasSent
    }

    /**
     * Order matters: the delta reads the previous stored total before saveLastSavedThresholdValue
     * overwrites it, and the next threshold is stored before sendEvent runs.
     */
    internal fun compareUserValueBeforeSend(revenueFromCache: BigDecimal,
                                            threshold: BigDecimal,
                                            impressionData : HashMap<String,String>){
        // Equality dispatches too: a total of exactly 0.5 against 0.5 sends.
        if (revenueFromCache >= threshold) {
            FAdsUtils.writeLogs("Calculating $type, revenueFromCache >= $type threshold :  ${formatRevenue(revenueFromCache)} >= ${formatRevenue(threshold)}")

            val increaseSinceLastDispatch = formatRevenue(calculateDeltaBetweenDispatch(revenueFromCache))

            calculateNextThresholdValue(revenueFromCache, threshold)

            // Stored only when the threshold is above zero, so with no threshold the delta keeps
            // seeing an empty store.
            saveLastSavedThresholdValue(revenueFromCache)

            // increaseSinceLastDispatch - Amount of impression revenue earned since the last revenue dispatch.
            impressionData["value"] = increaseSinceLastDispatch

            // impressionData is the caller's map, changed in place; FadsUserReportingCommon passes
            // the same map to every reporter.
            sendEvent(fAdsParams, impressionData)
        } else {
            FAdsUtils.writeLogs("Calculating $type, revenueFromCache <= $type threshold :  ${formatRevenue(revenueFromCache)} <= ${formatRevenue(threshold)}")
        }
    }

    /**
     * The map already holds "value" when this is called.
     */
    abstract fun sendEvent(fAdsParams: FAdsParams, mapFromImpressionData: HashMap<String, String>)

    private fun saveLastSavedThresholdValue(threshold: BigDecimal){
        if (checkIfThresholdExists()){
            FAdsUtils.writeLogs("Calculating $type, saveLastSavedThresholdValue: ${formatRevenue(threshold)}")
            systemStorage.putString(KEY_LAST_THRESHOLD_VALUE, formatRevenue(threshold))
        } else {
            FAdsUtils.writeLogs("Calculating $type, saveLastSavedThresholdValue error, an empty threshold in the config")
        }
    }

    /**
     * Once the flag is stored, calculateDeltaBetweenDispatch reports the gap since the last
     * dispatch instead of the whole total.
     */
    protected fun saveFlagIfFirstEventSent(){
        if (!isFirstEventSent()){
            systemStorage.saveBoolean(KEY_THRESHOLD_ACHIEVED, true)
        }
    }

    @Synchronized
    fun setUpListener(listener: FAdsApplovinMaxListener?) {
        fAdsListener = listener
    }

    /**
     * The lock covers only handing the block to taskExecutor; the systemStorage reads and writes
     * happen later on the background thread, outside it.
     */
    @Synchronized
    fun storeRevenue(formattedRevenue: String?, impressionData : HashMap<String,String>) {
        taskExecutor.runOnBackgroundThread {
            trySafety {
                // A null revenue counts as zero; text that is not a number makes toBigDecimal
                // throw NumberFormatException inside trySafety.
                val eventImpressionRevenue: BigDecimal = formattedRevenue?.toBigDecimal() ?: BigDecimal.ZERO
                FAdsUtils.writeLogs("Calculating $type, -------- an event revenue: $eventImpressionRevenue")

                readUserCurrentRevenue(eventImpressionRevenue).let { newRevenueFromCache ->
                    FAdsUtils.writeLogs("Calculating $type, newRevenueFromCache: $newRevenueFromCache")

                    // A total of zero or below skips the threshold check altogether.
                    if (newRevenueFromCache > BigDecimal.ZERO) {
                        val threshold = getThresholdValue()

                        compareUserValueBeforeSend(newRevenueFromCache, threshold, impressionData)
                    }
                }
            }
        }
    }
    /**
     * Written both when seeding and after each dispatch; getThresholdValue reads it back.
     */
    private fun saveLastSendThresholdValueFromConfig(value : String){
        systemStorage.putString(KEY_LAST_SEND_THRESHOLD_VALUE, value)
    }

    private fun saveUserCurrentRevenue(result: BigDecimal) {
        systemStorage.putString(KEY_USER_VALUE_ON_DISK, result.toString())
    }
}
