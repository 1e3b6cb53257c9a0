/*
 * Room database whose only table comes from AnalyticsEntity, at schema version 3. DateConverters
 * lets Date fields be stored and compared in queries.
 */
package com.almedex.fadskit.sdk.analytics.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [AnalyticsEntity::class],
    version = 3,
    exportSchema = true
)
@TypeConverters(DateConverters::class)
internal abstract class AppDatabase : RoomDatabase() {
    abstract fun getAnalyticsDao(): AnalyticsDao
}
