/*
 * Process-wide load counters per ad type, plus a day count where -1 means unset.
 */
package usecase

internal object SegmentationCounters {

    var bannerCount: Int = 1
    var interstitialCount: Int = 1
    var rewardedCount: Int = 1
    var countDays: Int = -1
}
