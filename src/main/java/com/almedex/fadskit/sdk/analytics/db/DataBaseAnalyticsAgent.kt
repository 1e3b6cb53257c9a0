/*
 * Operations on stored analytics rows that mirror AnalyticsDao but take no status parameters, so
 * callers pass only data, dates and limits. It adds getSizeAnalyticsEntitiesForSend, which returns
 * an Int from the same limit and date.
 */
package com.almedex.fadskit.sdk.analytics.db

import java.util.Date

internal interface DataBaseAnalyticsAgent {

    fun insert(data: AnalyticsEntity): Long

    fun update(models: List<AnalyticsEntity>): Int

    fun updateFieldsSumAndCount(
        sum: Double,
        date: Date, waterfall: String,
        oid: Int,
        type: String, versionApp: String,
        statLimitCount: Int
    ): Int

    fun getAnalyticsEntitiesForSend(
        statMinLimitCount: Int, date: Date
    ): List<AnalyticsEntity>

    fun getSizeAnalyticsEntitiesForSend(statLimitCount: Int, date: Date):Int

    fun getAllRecordWithStatusInProgress(): List<AnalyticsEntity>

    fun deleteAllSendRecords()
}
