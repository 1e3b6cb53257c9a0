package c

import com.lanbezo.applovinmax.FAdsApplovinMaxListener

/**
 * Reports a banner's collapse (onLoadSuccess) and expansion (onLoadFailure) with the last touch
 * that onSizeChanged saved.
 */
interface BannerExpandedTracker {
    fun onLoadSuccess(listener: FAdsApplovinMaxListener?, params: HashMap<String, String>)

    fun onLoadFailure(listener: FAdsApplovinMaxListener?, params: HashMap<String, String>)

    fun onSizeChanged(x: Float, y: Float)
}
