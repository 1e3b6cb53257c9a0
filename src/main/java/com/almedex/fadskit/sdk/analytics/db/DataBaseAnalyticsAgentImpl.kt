/*
 * Wraps the analytics DAO so that reading, counting, inserting and updating queued analytics
 * records never throw to the caller. Each of these calls runs inside try/catch, logs a failure
 * through LogManager with the matching AnalyticsMessages text, and returns a neutral value
 * instead: an empty list, 0 or 0L. Deleting sent records is the one operation passed straight
 * through. Callers therefore cannot tell a failed query from one that matched nothing.
 */
package com.almedex.fadskit.sdk.analytics.db

import com.almedex.fadskit.sdk.analytics.AnalyticsMessages
import com.almedex.fadskit.sdk.logs.LogManager
import java.util.Date

internal class DataBaseAnalyticsAgentImpl(
    private val analyticsDao: AnalyticsDao
) : DataBaseAnalyticsAgent {

    override fun getAllRecordWithStatusInProgress(): List<AnalyticsEntity> {
        return try {
            analyticsDao.getAllRecordWithStatusInProgress()
        } catch (e: Exception) {
            LogManager.log(
                AnalyticsMessages.ANALYTICS_GET_ALL_RECORDS_STATUS_IN_PROGRESS.text,
                e.localizedMessage
            )
            emptyList()
        }
    }

    /**
     * Has no try/catch, so any exception thrown by the DAO reaches the caller unchanged.
     */
    override fun deleteAllSendRecords() =
        analyticsDao.deleteAllSendRecords()


    /**
     * Returns the rows the DAO selects for sending for the given count threshold and date; on
     * failure it logs this instance and the error text.
     */
    override fun getAnalyticsEntitiesForSend(
        statMinLimitCount: Int,
        date: Date
    ): List<AnalyticsEntity> {
        return try {
            analyticsDao.getAnalyticsEntitiesForSend(statMinLimitCount, date = date)
        } catch (e: Exception) {
            LogManager.log(
                AnalyticsMessages.ANALYTICS_SELECTED_RECORDS_FOR_SEND_DB.text,
                this.toString(), e.localizedMessage ?: ""
            )
            emptyList()
        }
    }

    override fun getSizeAnalyticsEntitiesForSend(
        statLimitCount: Int,
        date: Date
    ): Int {
        return try {
            // Loads the full selection and counts it, so the size matches
            // getAnalyticsEntitiesForSend for the same arguments as long as the table does not
            // change in between; the limit and size are logged on success.
            val list = analyticsDao.getAnalyticsEntitiesForSend(statLimitCount, date = date)
            LogManager.log(
                AnalyticsMessages.ANALYTICS_SELECTED_RECORDS_FOR_SEND_DB.text,
                statLimitCount,
                list.size
            )
            list.size
        } catch (e: Exception) {
            LogManager.log(
                AnalyticsMessages.ANALYTICS_SELECTED_RECORDS_FOR_SEND_DB.text,
                this.toString(), e.localizedMessage ?: ""
            )
            0
        }
    }

    override fun insert(data: AnalyticsEntity): Long {
        // Logged before the write, so the record shows up in the log even when the insert then
        // fails.
        LogManager.log(AnalyticsMessages.ANALYTICS_INSERT_RECORD_IN_DB.text, data)
        return try {
            analyticsDao.insert(data)
        } catch (e: Exception) {
            LogManager.log(
                AnalyticsMessages.ANALYTICS_INSERT_RECORD_IN_DB.text,
                data.toString(),
                e.localizedMessage ?: ""
            )
            // 0L is returned only when the DAO throws; otherwise the DAO's own result is passed
            // on.
            0L
        }
    }

    override fun update(models: List<AnalyticsEntity>): Int {
        return try {
            analyticsDao.update(models)
        } catch (e: Exception) {
            LogManager.log(
                AnalyticsMessages.ANALYTICS_UPDATED_RECORD_IN_DB.text,
                models.toString(),
                e.localizedMessage ?: ""
            )
            0
        }
    }

    /**
     * @return количество отработанных строк
     */
    override fun updateFieldsSumAndCount(
        sum: Double,
        date: Date,
        waterfall: String,
        oid: Int,
        type: String,
        versionApp: String,
        statLimitCount: Int
    ): Int {
        return try {
            // The date is logged in the same yyyy-MM-dd form used for storage, so the log shows
            // the day being updated; versionApp and statLimitCount go to the DAO but are not
            // logged.
            LogManager.log(
                AnalyticsMessages.ANALYTICS_UPDATE_FIELDS_DB.text,
                AnalyticsMessages.ANALYTICS_FIELDS_SUM.text,
                sum,
                DateConverters.transformDateToString(date),
                waterfall,
                oid,
                AnalyticsMessages.ANALYTICS_FIELDS_EVENT_TYPE.text,
                type
            )
            analyticsDao.updateFieldsSumAndCount(
                sum, date, waterfall, oid, type, versionApp, statLimitCount
            )
        } catch (e: Exception) {
            // Only the exception text is logged here, because the field values were already logged
            // just above.
            LogManager.log(e.localizedMessage ?: "")
            0
        }
    }
}
