/*
 * Pairs one revenue figure as a Double and as a String.
 */
package com.lanbezo.applovinmax

data class FAdsRevenueDataModel(val doubleRevenue: Double, val stringRevenue: String)
