/*
 * Holds one analytics record to be sent; id defaults to 0, every other field must be supplied.
 */
package com.almedex.fadskit.sdk.analytics

import java.util.Date

data class AnalyticsDataModel(
    val id: Int = 0,
    val count: Int,
    val sum: Double,
    val date: Date,
    val recid: Int,
    val network: String,
    val oid: Int,
    val waterfall: String,
    val type: String,
    val sendStatus: Int,
    val appVer: String,
    val revenue: String
)
