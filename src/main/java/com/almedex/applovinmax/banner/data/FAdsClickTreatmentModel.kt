package com.almedex.applovinmax.banner.data

import androidx.annotation.VisibleForTesting

/*
*   Rate between clicks (ctrPercentage) and displays - (cntImpressions) at which there
*   is a variance in the number of clicks (quickReturnClickPercentage) that will be taken into
*   during the current displays and displays corresponding to the time (timeQuickReturn) in ms
* */

@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
internal data class FAdsClickTreatmentModel(
    val isOn: Boolean,
    val adUnit: String? = "",
    val ctrPercentage: Double = 0.0,
    val quickReturnClickPercentage: Double = 0.0,
    val cntImpressions: Long = 0L,
    val timeQuickReturn: Long = 0L,
    val applyAfterDays: Long = 0,
    val maxDaysCheck: Long = 7,
    val maxDaysAfterApply: Long = 0
)
