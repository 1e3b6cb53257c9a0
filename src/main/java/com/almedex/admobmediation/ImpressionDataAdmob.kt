package com.almedex.admobmediation

/**
 * Data class to hold ad data
 * @param adUnitId Ad unit id
 * @param networkName Network name
 * @param format Ad format
 * @param revenue Ad revenue
 * @param precision Ad precision
 * @param currency Ad currency
 */
data class ImpressionDataAdmob(
  val adUnitId: String?,
  val networkName: String?,
  val format: FormatAds,
  val revenue: String?,
  val precision: String?,
  val currency: String?
)
