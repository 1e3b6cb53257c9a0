/*
 * Contract for recording the last touch position and reporting banner expanded and collapsed
 * events to a listener.
 */
package banner

import com.almedex.applovinmax.FAdsApplovinMaxListener

internal interface BannerExpandedUseCase {
    fun saveCoordinates(x: Float, y: Float)

    fun onExpanded(adsListener: FAdsApplovinMaxListener?, params: HashMap<String, String>)

    fun onCollapsed(adsListener: FAdsApplovinMaxListener?, params: HashMap<String, String>)
}
