/*
 * Holds click treatment settings: on flag, ad unit, CTR and quick-return percentages, impression
 * count and day limits.
 */
package banner

internal data class FAdsClickTreatmentModel(
    val isOn: Boolean,
    val adUnit: String?,
    val ctrPercentage: Double,
    val quickReturnClickPercentage: Double,
    val cntImpressions: Long,
    val timeQuickReturn: Long,
    val applyAfterDays: Long,
    val maxDaysCheck: Long,
    val maxDaysAfterApply: Long
)
