/*
 * Room queries over analytics_item rows, each holding a rounded sum and a count for one date,
 * waterfall, oid, type and appver. Rows are read and deleted by their sendStatus, and only rows
 * still marked active take new amounts.
 */
package com.almedex.fadskit.sdk.analytics.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import java.util.Date

internal const val KEY_TABLE_NAME = "analytics_item"

@Dao
internal interface AnalyticsDao {

    @Update(onConflict = OnConflictStrategy.REPLACE)
    @Transaction
    fun update(models: List<AnalyticsEntity>): Int

    /**
     * With IGNORE, an insert that conflicts leaves the existing row unchanged and Room returns -1
     * instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    @Transaction
    fun insert(data: AnalyticsEntity): Long

    /**
     * Adds to a matching active row only while the new count stays within statLimitCount: with a
     * limit of 5, a count of 4 becomes 5, but a count of 5 is left unchanged. The sum is rounded
     * to two places, so 1.23 plus 0.456 is stored as 1.69. Returns how many rows changed, which is
     * 0 when no row matched.
     */
    @Transaction
    @Query("UPDATE $KEY_TABLE_NAME " +
            "SET sum = (round(sum + :sum, 2)), count = count + 1 " +
            "WHERE count + 1 <= :statLimitCount AND date = :date " +
            " AND waterfall = :waterfall AND oid = :oid AND type = :type AND sendStatus = :sentStatus AND appver = :versionApp")
    fun updateFieldsSumAndCount(
        sum: Double,
        date: Date,
        waterfall: String,
        oid: Int,
        type: String,
        versionApp:String,
        statLimitCount: Int,
        sentStatus: Int = KEY_ANALYTICS_ACTIVE
    ): Int

    /**
     * A row is picked once its count has reached limitCount or its date is before the given date,
     * but only while it still has the given status.
     */
    @Transaction
    @Query("SELECT * FROM $KEY_TABLE_NAME WHERE " +
            "($KEY_TABLE_NAME.count >= :limitCount  OR $KEY_TABLE_NAME.date < :date " +
            ") AND $KEY_TABLE_NAME.sendStatus = :sendingStatus")
    fun getAnalyticsEntitiesForSend(
        limitCount: Int,
        date: Date,
        sendingStatus: Int = KEY_ANALYTICS_ACTIVE
    ): List<AnalyticsEntity>

    @Transaction
    @Query("SELECT * FROM $KEY_TABLE_NAME WHERE " +
            "$KEY_TABLE_NAME.sendStatus = :sendingStatus")
    fun getAllRecordWithStatusInProgress(
        sendingStatus: Int = KEY_ANALYTICS_SENT_IN_PROGRESS
    ): List<AnalyticsEntity>

    /**
     * The subquery returns only the requested status value, so this deletes every row with that
     * status, which is KEY_ANALYTICS_READY by default.
     */
    @Transaction
    @Query("DELETE FROM $KEY_TABLE_NAME WHERE $KEY_TABLE_NAME.sendStatus IN " +
            "(SELECT $KEY_TABLE_NAME.sendStatus " +
            "FROM $KEY_TABLE_NAME " +
            "WHERE $KEY_TABLE_NAME.sendStatus = :sendingStatus)")
    fun deleteAllSendRecords(
        sendingStatus: Int = KEY_ANALYTICS_READY
    )
}
