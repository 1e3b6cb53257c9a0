/*
 * Holds one impression's ad unit, network, format, revenue, precision and currency values.
 */
package com.lanbezo.admobmediation

data class ImpressionDataAdmob(
    val adUnitId: String?,
    val networkName: String?,
    val format: AdFormatType,
    val revenue: String?,
    val precision: String?,
    val currency: String?
)
