/*
 * Connects a rewarded placement from the ad SDK to the Google Mobile Ads mediation rewarded
 * contract, following the same load flow as the interstitial adapter. loadRewardedAd checks the
 * context and server parameters, starts the SDK, claims the placement name in this class's own
 * set, installs a RewardedPlacementListener and loads. onAdAvailable stores the callback that
 * onSuccess returns, and every later event goes through it: rewards become RewardItem objects, a
 * start sends opened, video start and impression, and a close sends video complete then closed.
 * Expiry, display errors and a show with no ad available are all reported as show failures and
 * free the name. No Context is kept, so showAd depends only on placement availability.
 */
package com.draratix.android

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.core.DraraTixIf
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.RewardedPlacementListener

@Keep
class DraraTixCustomEventRewarded : DraraTixCustomEvent(), MediationRewardedAd {
    
    companion object {
        private const val TAG = "DraraTixRewarded"
        /**
         * Separate from the interstitial set, so one name can be claimed at once by one
         * interstitial load and one rewarded load, but not by two rewarded loads.
         */
        val fullscreenPlacementSet = HashSet<String>()
    }

    private var placementName: String = ""
    /**
     * Null until onAdAvailable fires; every event handler and showAd use ?. on it, so events
     * before that point are dropped.
     */
    private var rewardedAdCallback: MediationRewardedAdCallback? = null
    private val rewardedPlacement: Placement
        get() = DraraTix.getPlacement(placementName)

    override fun loadRewardedAd(adConfiguration: MediationRewardedAdConfiguration, mediationAdLoadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>) {
        Log.d(TAG, "loadRewardedAd")
        // Both are declared without values and assigned once after the parameter checks.
        val distributorId: String?
        val taggedForChildDirectedTreatment: Boolean

        val context: Context = adConfiguration.context
        if (isInvalidContext(context)) {
            mediationAdLoadCallback.onFailure(AdError(3, "Context is invalid", "DraraTix"))
            return
        }

        val serverParameters: Bundle = adConfiguration.serverParameters
        val parametersFromBundle: String? = getParametersFromBundle(serverParameters)
        if (parametersFromBundle == null) {
            mediationAdLoadCallback.onFailure(AdError(3, "Server parameters are null", "DraraTix"))
            return
        }

        distributorId = getDistributorId(parametersFromBundle)
        // placementName is set before the distributor check, so a missing distributor leaves the
        // name set but never claimed in the set.
        this.placementName = getPlacementName(parametersFromBundle, "Rewarded")
        // Only the explicit TRUE tag gives true; both false and unspecified give false.
        taggedForChildDirectedTreatment = adConfiguration.taggedForChildDirectedTreatment() == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE

        if (distributorId == null) {
            Log.e(TAG, "Distributor is invalid, initialization failed")
            mediationAdLoadCallback.onFailure(AdError(3, "Distributor is invalid, initialization failed", "DraraTix"))
            return
        }

        DraraTixInitController.initializeSDKWithDistributorId(context, distributorId, taggedForChildDirectedTreatment, object : DraraTixIf.DraraTixInitializationListener {
            override fun initializationComplete() {
                // A name still held by another rewarded load fails here, before this load sets any
                // listener.
                if (fullscreenPlacementSet.contains(placementName)) {
                    Log.e(TAG, "Placement already in use.")
                    mediationAdLoadCallback.onFailure(AdError(3, "Placement already in use.  No fill.", "DraraTix"))
                    return
                }
                fullscreenPlacementSet.add(placementName)

                rewardedPlacement.setPlacementListener(object : RewardedPlacementListener {
                    // The event's name and value are wrapped as type and amount; for example, a
                    // reward named coins with value 10 reaches mediation as amount 10 and type
                    // coins.
                    override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) {
                        this@DraraTixCustomEventRewarded.rewardedAdCallback?.onUserEarnedReward(object : RewardItem {
                            override fun getAmount(): Int = rewardValue

                            override fun getType(): String = rewardName
                        })
                    }

                    override fun onAdAvailable(placement: Placement) {
                        this@DraraTixCustomEventRewarded.rewardedAdCallback = mediationAdLoadCallback.onSuccess(this@DraraTixCustomEventRewarded)
                    }

                    override fun onAdNotAvailable(placement: Placement) {
                        mediationAdLoadCallback.onFailure(AdError(3, "Ad not available for placement ${placement.name}", "DraraTix"))
                        fullscreenPlacementSet.remove(placementName)
                    }

                    override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) {
                        // This failure uses code 0 and includes the SDK error's name, while the
                        // other failures in this class use code 3.
                        this@DraraTixCustomEventRewarded.rewardedAdCallback?.onAdFailedToShow(AdError(0, "Ad Display Error: ${draraTixError.name}", "DraraTix"))
                        fullscreenPlacementSet.remove(placementName)
                    }

                    override fun onAdStarted(placement: Placement) {
                        this@DraraTixCustomEventRewarded.rewardedAdCallback?.onAdOpened()
                        // The three calls go in this order: opened, then video start, then
                        // impression.
                        this@DraraTixCustomEventRewarded.rewardedAdCallback?.onVideoStart()
                        this@DraraTixCustomEventRewarded.rewardedAdCallback?.reportAdImpression()
                    }

                    override fun onAdClosed(placement: Placement, finished: Boolean) {
                        // The finished flag is not read; each close sends video complete, then
                        // closed, then frees the name.
                        this@DraraTixCustomEventRewarded.rewardedAdCallback?.onVideoComplete()
                        this@DraraTixCustomEventRewarded.rewardedAdCallback?.onAdClosed()
                        fullscreenPlacementSet.remove(placementName)
                    }

                    override fun onAdExpired(placement: Placement) {
                        // Unlike the interstitial adapter, expiry is passed on as a show failure.
                        this@DraraTixCustomEventRewarded.rewardedAdCallback?.onAdFailedToShow(AdError(3, "Ad Expired for placement ${placement.name}.", "DraraTix"))
                        fullscreenPlacementSet.remove(placementName)
                    }
                })

                rewardedPlacement.loadAd()
            }

            override fun initializationFailed() {
                // The name was not claimed on this path, so there is nothing to free.
                mediationAdLoadCallback.onFailure(AdError(3, "Initialization Failed", "DraraTix"))
            }
        })

    }

    override fun showAd(context: Context) {
        Log.d(TAG, "showAd")
        // There is no Context check here; availability alone decides whether the ad is shown.
        if (rewardedPlacement.isAdAvailable) {
            rewardedPlacement.showAd()
        } else {
            Log.w(TAG, "No ad available when requesting to show a rewarded ad.")
            // let skips the report when no callback was stored, but the name is still freed below.
            rewardedAdCallback?.let {
                it.onAdFailedToShow(AdError(3, "No ad available when requesting to show a rewarded ad.", "DraraTix"))
            }
            fullscreenPlacementSet.remove(placementName)
        }
    }
}
