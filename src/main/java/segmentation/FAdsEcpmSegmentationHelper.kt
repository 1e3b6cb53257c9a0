package segmentation

import com.lanbezo.applovinmax.AdStateListener
import com.lanbezo.applovinmax.FAdsEventTracer

/**
 * What the interstitial eCPM segmentation hears from its ad: the ad's load and display states, and
 * the start and end of each ad unit it runs on.
 */
class FAdsEcpmSegmentationHelper(val callback: AdStateListener, val segmentationListener: FAdsEventTracer)
