/*
 * Pairs an ad revenue amount as a Double with its String form.
 */
package com.almedex.applovinmax

data class FAdsRevenueDataModel(
    val doubleRevenue: Double,
    val stringRevenue: String
)
