/*
 * Rebuilds the ad request keyword list from configured segments. Each segment's day and impression
 * bounds are matched against the day count and the per-type load counts in the shared
 * SegmentationCounters object. Every hook except setCountDays ends in updateKeywords, which
 * recomputes the whole list and passes it to AdsUtils.helper.setKeywords. Types whose latest load
 * failed are skipped until they load again. No keywords are written while the day count is still
 * negative.
 */
package usecase

import android.annotation.SuppressLint
import android.content.Context
import com.almedex.applovinmax.AdType
import com.almedex.applovinmax.AdsUtils
import com.almedex.applovinmax.FAdsParams
import keyword.KeywordSegmentParams
import l.AdsLogger
import java.util.ArrayList

@SuppressLint("VisibleForTests")
class KeywordSegmentationUseCaseImpl(
    private val context: Context,
    private val params: FAdsParams
) : KeywordSegmentationUseCase {

    /**
     * Lets onStart act only once per instance. The flag is cleared even if the day count is still
     * unset and nothing gets written.
     */
    private var enabled = true
    private val failedTypes = hashSetOf<AdType>()

    override fun onStart() {
        if (enabled) {
            enabled = false
            updateKeywords()
        }
    }

    /**
     * Only a changed day count resets the load counts to 1. Keywords are not rebuilt here, so the
     * new value applies at the next hook.
     */
    override fun setCountDays(countDays: Int) {
        if (SegmentationCounters.countDays != countDays) {
            AdsLogger.instance.writeLog("[Segmentation WF] Set count days: $countDays")
            SegmentationCounters.countDays = countDays
            resetCounters()
        }
    }

    override fun onLoadFailed(type: AdType) {
        failedTypes.add(type)
        AdsLogger.instance.writeLog("[Segmentation WF] Update all keys, except $type. Reason: load failed")
        updateKeywords()
    }

    fun resetCounters() {
        SegmentationCounters.bannerCount = 1
        SegmentationCounters.interstitialCount = 1
        SegmentationCounters.rewardedCount = 1
    }

    private fun isTypeAllowed(type: AdType) = !failedTypes.contains(type)

    /**
     * Counting before rebuilding means the new count is used at once: bannerCount 3 becomes 4, and
     * a segment with impFrom 4 starts to match. Unhandled types only trigger a rebuild.
     */
    override fun onAdLoaded(type: AdType) {
        when (type) {
            AdType.BANNER -> SegmentationCounters.bannerCount++
            AdType.INTERSTITIAL -> SegmentationCounters.interstitialCount++
            AdType.REWARDED_VIDEO -> SegmentationCounters.rewardedCount++
            else -> {}
        }
        failedTypes.remove(type)
        updateKeywords()
    }

    private fun updateKeywords() {
        val countDays = SegmentationCounters.countDays
        // a negative day count means it has not been set yet
        if (countDays >= 0) {
            // Keywords from all three types go into one list, and duplicates are kept.
            val keys = ArrayList<String>()
            if (isTypeAllowed(AdType.BANNER)) {
                for (r in params.waterfallSegmentations.banner ?: emptyList()) {
                    if (isCountInRange(
                            r,
                            SegmentationCounters.bannerCount,
                            countDays
                        )
                    ) keys.add(r.keyword)
                }
            }
            if (isTypeAllowed(AdType.INTERSTITIAL)) {
                for (r in params.waterfallSegmentations.interstitial ?: emptyList()) {
                    if (isCountInRange(
                            r,
                            SegmentationCounters.interstitialCount,
                            countDays
                        )
                    ) keys.add(r.keyword)
                }
            }
            if (isTypeAllowed(AdType.REWARDED_VIDEO)) {
                for (r in params.waterfallSegmentations.rewarded ?: emptyList()) {
                    if (isCountInRange(
                            r,
                            SegmentationCounters.rewardedCount,
                            countDays
                        )
                    ) keys.add(r.keyword)
                }
            }

            // An empty result becomes null. setKeywords is called either way; the comparison only
            // decides what gets logged.
            val keywords = if (keys.isEmpty()) null else keys
            val helper = AdsUtils.helper
            if (helper.getKeywords(context) != keywords) {
                if (keywords == null) {
                    AdsLogger.instance.writeLog("[Segmentation WF] Keywords removed")
                } else {
                    AdsLogger.instance.writeLog("[Segmentation WF] Change the keywords to: %s ", keywords)
                }
            }
            helper.setKeywords(
                context,
                keywords
            )
        }
    }

    /**
     * Both bounds are inclusive. Example: a segment with dayFrom 0, dayTo 7, impFrom 2 and impTo
     * -1 matches countDays 3 with count 5, but not with count 1.
     */
    private fun isCountInRange(
        r: KeywordSegmentParams,
        count: Int,
        countDays: Int
    ) = isDaysInRange(r, countDays) && isAboveMin(r.impFrom, count) && isBelowMax(r.impTo, count)


    private fun isDaysInRange(
        r: KeywordSegmentParams,
        countDays: Int
    ) = isAboveMin(r.dayFrom, countDays) && isBelowMax(r.dayTo, countDays)

    // a bound of -1 means no limit
    private fun isAboveMin(minV: Int, value: Int) = minV == -1 || minV <= value

    /**
     * The upper bound is inclusive: impTo 5 accepts count 5 but rejects 6.
     */
    private fun isBelowMax(maxV: Int, value: Int) = maxV == -1 || value <= maxV

}
