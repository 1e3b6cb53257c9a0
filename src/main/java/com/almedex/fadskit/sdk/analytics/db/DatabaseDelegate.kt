/*
 * Builds the Room database almedex_fadskit_dp for AppDatabase and registers two migrations, so a
 * database on version 1 or 2 is carried step by step to version 3 instead of failing to open.
 */
package com.almedex.fadskit.sdk.analytics.db

import android.app.Application
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Класс отвечающий за создание БД
 */
internal class DatabaseDelegate(private val application: Application) {

    @Synchronized
    fun provideAppDatabase(): AppDatabase =
        Room
            .databaseBuilder(application, AppDatabase::class.java, "almedex_fadskit_dp")
            .addMigrations(MIGRATION_1_2)
            .addMigrations(MIGRATION_2_3)
            .build()


    /**
     * Initialized when the delegate is constructed, so it exists before provideAppDatabase uses
     * it.
     */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Remaps status 0 to 2 and 1 to 3; the order is safe because neither new value is the
            // input of the other statement.
            database.execSQL("UPDATE analytics_item SET sendStatus = 2 WHERE sendStatus = 0")
            database.execSQL("UPDATE analytics_item SET sendStatus = 3 WHERE sendStatus = 1")
            database.execSQL("ALTER TABLE analytics_item ADD COLUMN appver TEXT DEFAULT '' NOT NULL ")
            // Every existing row received the empty default from the line above, so all of them
            // are marked as app version 1.0.0.
            database.execSQL("UPDATE analytics_item SET appver = '1.0.0' WHERE appver = ''")
        }
    }

    val MIGRATION_2_3 = object : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            database.execSQL("ALTER TABLE analytics_item ADD COLUMN revenue TEXT DEFAULT '0.0' NOT NULL ")
        }
    }
}
