/*
 * Computes elapsed times in seconds for analytics events by subtracting a stored start timestamp
 * from an end timestamp. When sumOfStartEndTime gets a line item, both timestamps come from that
 * item's analytics holder, unset values count as the current time, and the result is truncated to
 * whole seconds. Without a line item, the waterfall key picks interstitial, rewarded or banner
 * timestamps from the repository, and the type picks the success or the failure end time.
 * Waterfall timestamps are logged before their difference is converted.
 */
package com.almedex.fadskit.sdk.analytics.db

import com.almedex.fadskit.sdk.analytics.AnalyticsMessages
import com.almedex.fadskit.sdk.analytics.AnalyticsRepository
import com.almedex.fadskit.sdk.analytics.AnalyticsTimeCalculation
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.models.LineItemNetworksModel
import java.util.concurrent.atomic.AtomicLong

class AnalyticsTimeCalculationImpl(
    private val dateTimeManager: DateTimeManager,
    private val analyticsRepository: AnalyticsRepository
) : AnalyticsTimeCalculation {

    // Отбрасывает дробную часть значения.
    private fun stripTrailingNumber(result: Double) =
        result.toLong().toDouble()

    /**
     * Returns the failure time minus the request start for the waterfall key, in milliseconds; for
     * example, a start of 10000 and a failure at 12500 give 2500, which the caller converts to
     * seconds.
     */
    private fun createWaterFallFailedParams(waterfall: String): Long {
        // Время получения ошибки о сбое
        val setUpWaterFallFailed = readSetUpWaterFallFailed(waterfall)
        // Время получения waterfall
        val waterFallStartRequestTime = getWaterFallStartRequestTime(waterfall)

        LogManager.log(
            AnalyticsMessages.ANALYTICS_TIME_WF_START.text,
            waterFallStartRequestTime
        )
        LogManager.log(
            AnalyticsMessages.ANALYTICS_TIME_WF_FAILED.text,
            setUpWaterFallFailed.toLong()
        )
        val diffTimeWaterFall = setUpWaterFallFailed - waterFallStartRequestTime
        LogManager.log(
            AnalyticsMessages.ANALYTICS_TIME_WF_FAILED_MINUS_START.text,
            diffTimeWaterFall
        )

        return diffTimeWaterFall
    }

    /**
     * Расчёт времени значения окончания минус время начала base;
     * по началам считать время базовых запросов (по возвращению результата)
     */
    private fun calculateBaseEventParamsTime(
        type: String,
        modelLineItem: LineItemNetworksModel
    ): Double {
        // Each request_* type measures from the line item's request start and each bid_* type from
        // its bid start, ending at the matching cached, timeout or fail time; the seconds value is
        // then truncated, so 2.7 becomes 2.0 and -1.5 becomes -1.0.
        return stripTrailingNumber(
            when (type) {
                "request_cache" -> {
                    // If the cached time was never set it reads as now, so the value is the time
                    // elapsed so far; if the start is also unset, both read as now and the result
                    // is about zero.
                    dateTimeManager.millisecondsToSeconds(
                        extractAnalyticsValidTime(modelLineItem.getAnalytics().cachedTimeRequestInMillis)
                                - extractAnalyticsValidTime(modelLineItem.getAnalytics().startTimeRequestLineItemInMillis)
                    )
                }
                "request_timeout" -> {
                    dateTimeManager.millisecondsToSeconds(
                        extractAnalyticsValidTime(modelLineItem.getAnalytics().cachedTimeRequestTimeOutInMillis)
                                - extractAnalyticsValidTime(modelLineItem.getAnalytics().startTimeRequestLineItemInMillis)
                    )
                }
                "request_fail" -> {
                    dateTimeManager.millisecondsToSeconds(
                        extractAnalyticsValidTime(modelLineItem.getAnalytics().cachedTimeRequestFailInMillis)
                                - extractAnalyticsValidTime(modelLineItem.getAnalytics().startTimeRequestLineItemInMillis)
                    )
                }
                "bid_cache" -> {
                    dateTimeManager.millisecondsToSeconds(
                        extractAnalyticsValidTime(modelLineItem.getAnalytics().cachedTimeRequestBidInMillis)
                                - extractAnalyticsValidTime(modelLineItem.getAnalytics().startTimeRequestBidInMillis)
                    )
                }
                "bid_timeout" -> {
                    dateTimeManager.millisecondsToSeconds(
                        extractAnalyticsValidTime(modelLineItem.getAnalytics().cachedTimeRequestBidTimeOutInMillis)
                                - extractAnalyticsValidTime(modelLineItem.getAnalytics().startTimeRequestBidInMillis)
                    )
                }
                "bid_fail" -> {
                    dateTimeManager.millisecondsToSeconds(
                        extractAnalyticsValidTime(modelLineItem.getAnalytics().cachedTimeRequestBidFailInMillis)
                                - extractAnalyticsValidTime(modelLineItem.getAnalytics().startTimeRequestBidInMillis)
                    )
                }
                "impression" -> {
                    // Impression, click and any unknown type carry no duration and yield 0.0.
                    0.0
                }
                "click" -> {
                    0.0
                }
                else -> 0.0
            }
        )
    }

    /**
     * Возвращает сохранённое время или текущее, если оно ещё не задано.
     */
    @Synchronized
    private fun extractAnalyticsValidTime(analyticsTime: AtomicLong): Long {
        // Zero or negative counts as unset; for example, with a start of 1000 stored, the end
        // still 0 and the current time 3500, the caller's difference is 2500 ms.
        return if (analyticsTime.get() <= 0) {
            dateTimeManager.getTimeInMillis()
        } else {
            analyticsTime.get()
        }
    }

    /**
     * Расчёт времени значения окончания минус время начала Waterfall;
     * по началам считать время базовых запросов (по возвращению результата)
     */
    @Synchronized
    override fun sumOfStartEndTime(
        waterfall: String,
        type: String,
        modelLineItem: LineItemNetworksModel?
    ): Double {
        // Branches are checked in order, so a non-null line item wins even when type names a
        // waterfall outcome, and such a type then falls to 0.0 in the line-item switch.
        return when {
            // Работаем с блоком LineItem настроек
            modelLineItem != null -> {
                calculateBaseEventParamsTime(type, modelLineItem)
            }
            // Failure path; unlike the line-item branch, the result keeps any fractional seconds
            // because it skips stripTrailingNumber.
            type == "waterfall_failed" -> {
                // waterfall failed
                dateTimeManager.millisecondsToSeconds(
                    createWaterFallFailedParams(waterfall)
                )
            }
            // The end is read before the start; for an unknown waterfall key both are the current
            // time, so the difference is zero or a few milliseconds below it.
            type == "waterfall_success" -> {
                // waterfall successfully
                val waterFallEndRequestTime = getWaterFallEndRequestTime(waterfall)

                val waterFallStartRequestTime = getWaterFallStartRequestTime(waterfall)

                LogManager.log(
                    AnalyticsMessages.ANALYTICS_TIME_WF_CACHED.text,
                    waterFallEndRequestTime
                )
                LogManager.log(
                    AnalyticsMessages.ANALYTICS_TIME_WF_START.text,
                    waterFallStartRequestTime
                )

                val diff = waterFallEndRequestTime - waterFallStartRequestTime
                dateTimeManager.millisecondsToSeconds(diff)
            }
            else -> {
                // Any other type without a line item has no duration.
                0.0
            }
        }
    }

    /**
     * Maps the waterfall key to the repository's stored end time for that ad format; other keys
     * fall back to the current time.
     */
    private fun getWaterFallEndRequestTime(type: String): Long {
        return when (type) {
            "interstitial" -> {
                analyticsRepository.getEndTimeWaterFallInter()
            }
            "rewarded" -> {
                analyticsRepository.getEndTimeWaterFallReward()
            }
            "banner" -> {
                analyticsRepository.getEndTimeWaterFallBanner()
            }
            else -> {
                dateTimeManager.getTimeInMillis()
            }
        }
    }

    /**
     * Same mapping for the stored request start time, with the same current-time fallback.
     */
    private fun getWaterFallStartRequestTime(type: String): Long {
        return when (type) {
            "interstitial" -> {
                analyticsRepository.getRequestTimeWaterFallInter()
            }
            "rewarded" -> {
                analyticsRepository.getRequestTimeWaterFallReward()
            }
            "banner" -> {
                analyticsRepository.getRequestTimeWaterFallBanner()
            }
            else -> {
                dateTimeManager.getTimeInMillis()
            }
        }
    }

    /**
     * Same mapping for the stored failure time; an unknown key yields the current time, which
     * makes the failure duration close to zero.
     */
    private fun readSetUpWaterFallFailed(key: String): Long {
        return when (key) {
            "interstitial" -> {
                analyticsRepository.readSetUpWaterFallFailedInter()
            }
            "rewarded" -> {
                analyticsRepository.readSetUpWaterFallFailedReward()
            }
            "banner" -> {
                analyticsRepository.readSetUpWaterFallFailedBanner()
            }
            else -> {
                dateTimeManager.getTimeInMillis()
            }
        }
    }
}
