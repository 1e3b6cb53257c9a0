/*
 * Data model pairing a list of waterfall models with a retry count.
 */
package cascade

data class FAdsRewardedCascadeModel(
    val waterfalls: List<FAdsWaterfallModel>,
    val retry: Int
)
