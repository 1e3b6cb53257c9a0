/*
 * Chooses which interstitial ad unit to load from the average revenue of recent impressions,
 * keeping its state in a private SharedPreferences file. Revenues passed to addRevenue form a
 * sliding window that computeEcpm turns into an eCPM once it is full. That eCPM is cached per
 * instance and, multiplied by configured coefficients, selects the configured unit with the
 * highest floor still below the product. getCurrentAdUnit fixes one choice per instance,
 * buildInitAdUnits lists the units to initialize, and onNoFill moves to the next coefficient after
 * repeated no-fills; request, cache and no-fill counters share the same file.
 */
package com.lanbezo.applovinmax

import android.content.Context
import android.content.SharedPreferences
import logging.Logger
import models.AdUnitSegmentByECPMModel as AdUnit
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class InterstitialEcpmSegmentation(context: Context, fAdsParams: FAdsParams) {

    /**
     * One impression's revenue, flagged when it came from the default ad unit, and serialized with
     * the keys "r" and "isD".
     */
    class RevenueEntry(val revenue: Double, val isDefault: Boolean) {
        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("r", revenue)
                put("isD", isDefault)
            }
        }

        companion object {
            /**
             * Missing fields fall back to revenue 0.0 and isDefault true, so an incomplete entry
             * counts as a default-unit impression.
             */
            fun fromJson(obj: JSONObject): RevenueEntry = RevenueEntry(
                revenue = obj.optDouble("r", 0.0),
                isDefault = obj.optBoolean("isD", true),
            )
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is RevenueEntry) return false
            // compareTo rather than == so that NaN equals NaN and 0.0 differs from -0.0, which
            // keeps equals consistent with the bit-based Double hash.
            if (revenue.compareTo(other.revenue) != 0) return false
            return isDefault == other.isDefault
        }

        override fun hashCode(): Int {
            var result = revenue.hashCode()
            result = 31 * result + isDefault.hashCode()
            return result
        }

        override fun toString(): String {
            return "RevenueEntry(revenue=$revenue, isDefault=$isDefault)"
        }
    }

    /**
     * The revenues initializer calls loadRevenues during construction, so the file is opened as
     * soon as an instance is created.
     */
    private val prefsLazy = lazy { context.getSharedPreferences("fads_storage_v3", Context.MODE_PRIVATE) }

    private val revenuesKey = "isbE_r"
    private val adUnitKey = "isbE_a"
    private val noFillCountKey = "isbE_nfc"
    private val totalRequestsKey = "isbE_t_r"
    private val totalCachedKey = "isbE_t_c"

    /**
     * Must stay below prefsLazy and revenuesKey, because property initializers run in order and
     * loadRevenues reads both of them.
     */
    private var revenues: MutableList<RevenueEntry> = loadRevenues().toMutableList()

    // Without a parsed block the model's defaults apply.
    private val config = fAdsParams.interstitialEcpmSegmentation ?: models.FAdsInterstitialECPMSegmentationModel()
    /**
     * Number of most recent revenues that are kept and averaged; computeEcpm returns null until
     * this many are stored.
     */
    private val revenueWindow = config.getCountLastShow()
    private val noFillThreshold = config.getRequirementCountNoFill()
    private val defaultFloor = config.getFloorCoeff()
    private val floorCoefficients = config.getFloorCoeffArray()
    private val adUnits = config.getAdUnits()
    private val floorMultiplier = config.getEcpmThreshold()
    /**
     * Fallback unit with floor 0.0; its id also marks revenues as default in addRevenue.
     */
    private val defaultAdUnit = AdUnit(fAdsParams.adUnitInterstitial, 0.0)

    /**
     * Evaluated on the first getCurrentAdUnit call, after which the choice stays fixed for this
     * instance even as revenues change.
     */
    private val currentAdUnitLazy = lazy {
        var current = computeAdUnit()
        // Falls back to the default whenever AppLovinSdkWrapper.isAdUnitAllowed returns false for
        // the computed unit.
        if (!isBlockedAdUnit(current.getAdUnit())) {
            Logger.printLog("[InterstitialECPMSegmentation] Current adUnit for feature: default (${defaultAdUnit.getAdUnit()}), because the selective init protection was triggered.")
            current = defaultAdUnit
        }
        val log = if (current == defaultAdUnit) "default (${current.getAdUnit()})" else "${current.getAdUnit()}, floor: ${current.getFloor()}"
        Logger.printLog("[InterstitialECPMSegmentation] Calculated current adUnit for feature: $log")
        current
    }

    /**
     * The eCPM is frozen at first use too, so revenues added later only reach a new instance or a
     * direct computeEcpm call.
     */
    private val ecpmLazy = lazy { computeEcpm() }

    private val prefs: SharedPreferences
        get() = prefsLazy.value

    /**
     * Returns the new count, or -1 if preferences fail, which stays below any positive threshold
     * in onNoFill.
     */
    private fun incrementNoFillCount(): Int {
        return try {
            val next = getNoFillCount() + 1
            prefs.edit().putInt(noFillCountKey, next).apply()
            Logger.printLog("[InterstitialECPMSegmentation] noFillCount incremented to $next")
            next
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * Any parse failure discards the whole stored list, not just the bad entry.
     */
    private fun loadRevenues(): List<RevenueEntry> {
        return try {
            val jsonString = prefs.getString(revenuesKey, null) ?: return emptyList()
            val cachedRevenues = JSONArray(jsonString).let { array ->
                List(array.length()) { i -> RevenueEntry.fromJson(array.getJSONObject(i)) }
            }
            Logger.printLog("[InterstitialECPMSegmentation] Loaded revenues: $cachedRevenues")
            cachedRevenues
        } catch (e: Exception) {
            Logger.printLog("[InterstitialECPMSegmentation] Failed to load revenues, error: $e")
            emptyList()
        }
    }

    private fun scheduleNoFillReset() {
        trySafety { resetNoFillCount() }
    }

    private fun scheduleSaveRevenues() {
        trySafety { saveRevenues() }
    }

    fun getCurrentAdUnit(): AdUnit = currentAdUnitLazy.value
    fun getDefaultAdUnit(): AdUnit = defaultAdUnit
    /**
     * Averages the last revenueWindow revenues per thousand: with a window of 3 and revenues
     * 0.002, 0.004 and 0.006 the mean is 0.004, giving 4.0. A window of 0 yields NaN from 0.0 / 0.
     */
    fun computeEcpm(): Double? {
        if (revenues.size < revenueWindow) {
            Logger.printLog("[InterstitialECPMSegmentation] Not enough data: have ${revenues.size}, need $revenueWindow")
            return null
        }

        val totalLastN = revenues.takeLast(revenueWindow).sumOf { it.revenue }
        val avgRevenue = totalLastN / revenues.takeLast(revenueWindow).size
        val result = avgRevenue * 1000

        Logger.printLog("[InterstitialECPMSegmentation] eCPM_lastN = $result over $revenueWindow impressions")
        return result
    }
    /**
     * Percentage of counted requests that were cached, from the onAdRequested and onAdCached
     * counters: 3 cached out of 4 gives 75.0.
     */
    fun getFillRate(): Double? {
        return try {
            val totalRequests = prefs.getInt(totalRequestsKey, 0)
            val totalCached = prefs.getInt(totalCachedKey, 0)

            if (totalRequests == 0) {
                Logger.printLog("[InterstitialECPMSegmentation] Fill rate unavailable: no ad requests yet")
                null
            } else {
                val fillRate = totalCached.toDouble() / totalRequests * 100.0
                Logger.printLog("[InterstitialECPMSegmentation] Fill rate = $fillRate% ($totalCached/$totalRequests)")
                fillRate
            }
        } catch (e: Exception) {
            Logger.printLog("[InterstitialECPMSegmentation] Fill rate unavailable: ERROR - ${e.message}")
            null
        }
    }
    /**
     * Puts the current unit first, then for each coefficient the unit below eCPM × coefficient,
     * deduplicated in first-seen order; without an eCPM or coefficients only the current unit
     * remains.
     */
    fun buildInitAdUnits(): ArrayList<String> {
        val adUnits = mutableListOf<String>()
        adUnits.add(getCurrentAdUnit().getAdUnit())

        floorCoefficients?.takeIf { it.isNotEmpty() }?.forEach { coefficient ->
            getCachedEcpm()?.let { ecpm ->
                val adUnit = findAdUnitBelowFloor(ecpm * coefficient)
                adUnits.add(adUnit.getAdUnit())
            }
        }

        val uniqueAdUnits = ArrayList(adUnits.distinct())
        Logger.printLog("[InterstitialECPMSegmentation] Init adUnits: ${uniqueAdUnits.joinToString()}")
        return uniqueAdUnits
    }

    private fun computeAdUnit(): AdUnit {
        val ecpm = getCachedEcpm()
        return when {

            // Without an eCPM the default is used; a stored unit counts only if it is still
            // configured.
            ecpm != null -> {
                val storedEntry = getPreviousAdUnit()
                val storedAdUnit = storedEntry?.takeIf { it in this.adUnits }
                val floor = computeRecommendedFloor()

                floor?.let {
                    val computed = when {
                        // Picks afresh from the floor when any windowed revenue came from the
                        // default unit, or when no non-default unit was stored.
                        areAllRevenuesDefault() || getPreviousAdUnit() == defaultAdUnit || getPreviousAdUnit() == null -> {
                            findAdUnitBelowFloor(it)
                        }
                        // Moves on when the eCPM is at least floorMultiplier times the stored
                        // floor; for example, a multiplier of 1.2 and a stored floor of 5.0 need
                        // 6.0.
                        storedAdUnit != null && ecpm >= floorMultiplier * storedAdUnit.getFloor() -> {
                            findAdUnitBelowFloor(it)
                        }
                        storedAdUnit == null -> defaultAdUnit
                        else -> storedAdUnit
                    }
                    computed ?: defaultAdUnit
                } ?: defaultAdUnit
            }
            else -> defaultAdUnit
        }
    }

    /**
     * True only for the id of this instance's chosen unit when that choice is not the default; the
     * first call triggers the lazy selection.
     */
    private fun isCurrentNonDefault(adUnit: String): Boolean {
        return adUnit == getCurrentAdUnit().getAdUnit() &&
                getCurrentAdUnit() != defaultAdUnit
    }

    private fun isBlockedAdUnit(adUnit: String): Boolean {
        return AppLovinSdkWrapper.isAdUnitAllowed(adUnit)
    }

    private fun getCachedEcpm(): Double? = ecpmLazy.value

    private fun persistAdUnit(adUnit: AdUnit) {
        prefs.edit().putString(adUnitKey, adUnit.toJson().toString()).apply()
    }

    private fun getNoFillCount(): Int {
        return try {
            prefs.getInt(noFillCountKey, 0)
        } catch (_: Exception) {
            0
        }
    }

    private fun resetNoFillCount() {
        prefs.edit().putInt(noFillCountKey, 0).apply()
    }

    /**
     * Uses the first coefficient, or the single floor coefficient when the array is null or empty:
     * an eCPM of 4.0 with 0.8 gives 3.2.
     */
    private fun computeRecommendedFloor(): Double? {
        val ecpm = getCachedEcpm() ?: return null
        val multiplier = floorCoefficients?.firstOrNull() ?: defaultFloor
        val floor = ecpm * multiplier
        Logger.printLog("[InterstitialECPMSegmentation] Recommended floor: $floor")
        return floor
    }

    /**
     * True when at least one of the last revenueWindow entries came from the default unit.
     */
    private fun areAllRevenuesDefault(): Boolean {
        return revenues.takeLast(revenueWindow).any { it.isDefault }
    }

    fun onAdCached() {
        trySafety { incrementCachedCount() }
    }

    fun onAdRequested() {
        trySafety { incrementRequestCount() }
    }

    /**
     * Reads what saveCurrentAdUnit stored; null when nothing is stored or the JSON fails to parse.
     */
    fun getPreviousAdUnit(): AdUnit? {
        return try {
            val jsonString = prefs.getString(adUnitKey, null) ?: return null
            AdUnit.fromJson(JSONObject(jsonString))
        } catch (e: Exception) {
            Logger.printLog("[InterstitialECPMSegmentation] Failed to get adUnit from previous session, error: $e")
            null
        }
    }

    private fun incrementRequestCount() {
        val currentRequests = prefs.getInt(totalRequestsKey, 0)
        val newRequests = currentRequests + 1
        prefs.edit().putInt(totalRequestsKey, newRequests).apply()
        Logger.printLog("[InterstitialECPMSegmentation] Total ad requests incremented: $newRequests")
    }

    private fun incrementCachedCount() {
        val currentCached = prefs.getInt(totalCachedKey, 0)
        val newCached = currentCached + 1
        prefs.edit().putInt(totalCachedKey, newCached).apply()
        Logger.printLog("[InterstitialECPMSegmentation] Total ad cached incremented: $newCached")
    }

    /**
     * Only positive revenues are recorded, and past the window the oldest entries are dropped; the
     * no-fill counter is reset either way.
     */
    fun addRevenue(revenue: Double, adUnit: String) {
        if (revenue > 0.0) {
            val entry = RevenueEntry(revenue, isDefault = adUnit == defaultAdUnit.getAdUnit())
            revenues.add(entry)
            if (revenues.size > revenueWindow) {
                revenues = revenues.takeLast(revenueWindow).toMutableList()
            }
            scheduleSaveRevenues()
            Logger.printLog("[InterstitialECPMSegmentation] Added revenue=$revenue")
        } else {
            Logger.printLog("[InterstitialECPMSegmentation] Skipped adding revenue, because revenue <= 0 ( which = $revenue).")
        }
        scheduleNoFillReset()
    }

    private fun saveRevenues() {
        val array = JSONArray()
        revenues.forEach { array.put(it.toJson()) }
        prefs.edit().putString(revenuesKey, array.toString()).apply()
    }

    /**
     * Returns null to keep the current unit until the count reaches noFillThreshold for a
     * non-default unit, and after that the replacement unit.
     */
    fun onNoFill(noFillAdUnit: String): AdUnit? {
        val nofill = incrementNoFillCount()
        if (nofill >= noFillThreshold && noFillAdUnit != defaultAdUnit.getAdUnit()) {
            Logger.printLog("[InterstitialECPMSegmentation] TEMP LOG floorCoeffArray: ${floorCoefficients?.joinToString()}")
            val floorCoeffArray = floorCoefficients ?: emptyList()
            if (floorCoeffArray.isEmpty()) {
                return defaultAdUnit
            }

            // The first coefficient whose eCPM product maps to the failing unit; null when there
            // is no eCPM.
            val currentFloor = floorCoeffArray.find { floor ->
                getCachedEcpm()?.let { ecpm ->
                    findAdUnitBelowFloor(ecpm * floor).getAdUnit() == noFillAdUnit
                } ?: false
            }
            Logger.printLog("[InterstitialECPMSegmentation] TEMP LOG CurrentFloor: $currentFloor")
            // For the unmatched current non-default unit this restarts at the first coefficient; a
            // match takes the next one, null past the end, e.g. [1.0, 0.8, 0.5] matched at 0.8
            // gives 0.5.
            val nextFloor = when {
                isCurrentNonDefault(noFillAdUnit) && currentFloor == null -> {
                    Logger.printLog("[InterstitialECPMSegmentation] TEMP LOG NextFloor: firstOrNull in floorCoeffArray")
                    floorCoeffArray.firstOrNull()
                }
                currentFloor != null -> {
                    floorCoeffArray.getOrNull(floorCoeffArray.indexOf(currentFloor) + 1)
                }
                else -> {
                    null
                }
            }
            Logger.printLog("[InterstitialECPMSegmentation] TEMP LOG NextFloor: $nextFloor")

            // A candidate equal to the failing unit or the default unit is dropped, which leads to
            // the default.
            val nextAdUnit = nextFloor?.let { floor ->
                getCachedEcpm()?.let { ecpm ->
                    findAdUnitBelowFloor(ecpm * floor)
                }
            }?.takeIf { it.getAdUnit() != noFillAdUnit && it.getAdUnit() != defaultAdUnit.getAdUnit() }

            val result = if (nextAdUnit != null) {
                Logger.printLog("[InterstitialECPMSegmentation] Switching to ad unit with floor: $nextFloor -> ${nextAdUnit.getAdUnit()}")
                // Only a switch to a real unit resets the counter; a fallback to the default
                // leaves it as it is.
                scheduleNoFillReset()
                nextAdUnit
            } else {
                Logger.printLog("[InterstitialECPMSegmentation] Switching to default ad unit: ${defaultAdUnit.getAdUnit()}")
                defaultAdUnit
            }
            return result
        }
        return null
    }

    /**
     * The configured unit with the highest floor strictly below the given value: with floors 2, 4
     * and 6, a value of 5.0 gives the 4 unit, and 2.0 or less gives the default.
     */
    private fun findAdUnitBelowFloor(floor: Double): AdUnit {
        return adUnits.filter { it.getFloor() < floor }.maxByOrNull { it.getFloor() } ?: defaultAdUnit
    }

    /**
     * Read back by a later instance through getPreviousAdUnit.
     */
    fun saveCurrentAdUnit(adUnit: AdUnit) {
        trySafety { persistAdUnit(adUnit) }
    }

    fun clear() {
        trySafety { removeAllKeys() }
    }

    /**
     * Removes only these five keys; the in-memory revenues and the lazily cached eCPM and unit
     * keep their values.
     */
    private fun removeAllKeys(): SharedPreferences.Editor {
        Logger.printLog("[InterstitialECPMSegmentation] Clear storage")
        val editor = prefs.edit()
        editor.remove(revenuesKey)
        editor.remove(adUnitKey)
        editor.remove(noFillCountKey)
        editor.remove(totalRequestsKey)
        editor.remove(totalCachedKey)
        editor.apply()
        return editor
    }

    /**
     * Returns the list obtained from the config at construction, the same one findAdUnitBelowFloor
     * searches.
     */
    fun getAdUnits(): CopyOnWriteArrayList<AdUnit> {
        return adUnits
    }

    fun getFloorConfig(): List<Double>? = floorCoefficients
}
