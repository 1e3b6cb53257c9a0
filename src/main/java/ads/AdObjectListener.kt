/*
 * Generic callback set for one ad object type; onReady carries nothing, each other event passes
 * the ad object, and failure events add an error string.
 */
package ads

// Callback about the state of an ad object
interface AdObjectListener<AdObjectType : AdObject> {
    fun onReady()

    fun onAdLoaded(adObject: AdObjectType)

    fun onAdLoadFailed(adObject: AdObjectType, error: String)

    fun onAdShown(adObject: AdObjectType)

    fun onAdShowFailed(adObject: AdObjectType, error: String)

    fun onAdClicked(adObject: AdObjectType)

    fun onAdClosed(adObject: AdObjectType)

    fun onAdExpired(adObject: AdObjectType)
}
