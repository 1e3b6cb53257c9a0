/*
 * Event hooks that drive keyword rebuilds from load results and the day count.
 */
package usecase

import com.almedex.applovinmax.AdType

interface KeywordSegmentationUseCase {
    fun onStart()

    fun setCountDays(countDays: Int)

    fun onLoadFailed(type: AdType)
    fun onAdLoaded(type: AdType)
}
