/*
 * Defines the Room table analytics_item, one row per analytics record holding a count, a sum, a
 * date, network and waterfall labels, a type, a send status, the app version and revenue text.
 */
package com.almedex.fadskit.sdk.analytics.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Leaving id at its default 0 lets Room generate the key on insert; only id and count have
 * defaults, so every other column must be given.
 */
@Entity(tableName = "analytics_item")
data class AnalyticsEntity (
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Int = 0,
    @ColumnInfo(name = "count")
    var count: Int = 0,
    @ColumnInfo(name = "sum")
    var sum: Double,
    @ColumnInfo(name = "date")
    var date: Date,
    @ColumnInfo(name = "network")
    var network: String,
    @ColumnInfo(name = "oid")
    var oid: Int,
    @ColumnInfo(name = "waterfall")
    var waterfall: String,
    @ColumnInfo(name = "type")
    var type: String,
    @ColumnInfo(name = "sendStatus")
    var sendStatus: Int,
    @ColumnInfo(name = "appver")
    var appVer: String,
    @ColumnInfo(name = "revenue")
    var revenue: String
)
