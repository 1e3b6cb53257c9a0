/*
 * Shared constants for the banner CTR protection code: key names for stored launch dates, counters
 * and timestamps, default thresholds in counts, seconds and days, and segment labels.
 */
package com.almedex.applovinmax.banner.domain.ctrbanner

import androidx.annotation.VisibleForTesting

const val KEY_CTR_BANNER_LAUNCH_DATE = "fads_banner_ctr_launch_date"

const val KEY_CTR_METRIC_IMPRESSIONS = "fads_banner_ctr_impressions"

const val KEY_CTR_METRIC_CLICKS = "fads_banner_ctr_clicks"

/**
 * The timestamp keys end in an underscore, unlike the counter keys above them.
 */
const val KEY_CTR_BANNER_IMPRESSION_TIMESTAMPS = "fads_banner_ctr_impression_"

const val KEY_CTR_BANNER_QUICK_RETURN_CLICK_TIMESTAMPS = "fads_banner_ctr_quick_return_click_"
const val KEY_CTR_METRIC_QUICK_RETURNS = "fads_banner_ctr_quick_returns"

const val KEY_CTR_BANNER_CLICK_TIMESTAMPS = "fads_banner_ctr_click_"

/**
 * Lint lets code outside this package use this only from tests.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
const val KEY_FADS_SUPPORTED_AB_TEST_BANNER_CTR = "FAdsAB-CTRBanner"

const val KEY_CTR_FEATURE: String = "BANNER_CTR_PROTECTION:"
const val KEY_CTR_DEFAULT_VALUE: Long = 0L
const val KEY_CTR_DEFAULT_CNT_IMPRESSIONS: Long = 360L
/**
 * This value is in seconds, while the day-based defaults below are in days.
 */
const val KEY_CTR_DEFAULT_TIME_QUICK_RETURN_SEC: Long = 5

const val KEY_CTR_DEFAULT_MAX_DAYS_CHECK: Long = 7
const val KEY_CTR_DEFAULT_APPLY_AFTER_DAYS: Long = 7
const val KEY_CTR_DEFAULT_MAX_DAYS_AFTER_APPLY: Long = 0

const val KEY_FADS_BANNER_CTR_IS_APPLIED = "fads_banner_ctr_applied"
const val KEY_FADS_BANNER_CTR_IS_APPLIED_DATE = "fads_banner_ctr_applied_date"

const val KEY_CTR_BANNER_COUNT_VALUE = 1

const val KEY_CTR_USER_LEFT_SEGMENT = "ctrLeft"

const val KEY_CTR_USER_DEFINED_SEGMENT = "ctrDefined"

/**
 * The pattern is day, month and four-digit year, separated by underscores.
 */
const val KEY_CTR_METRIC_DATE_TIME_PATTERN = "dd_MM_yyyy"
