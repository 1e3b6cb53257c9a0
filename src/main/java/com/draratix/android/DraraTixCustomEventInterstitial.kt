/*
 * Connects a placement from the ad SDK to the Google Mobile Ads mediation interstitial contract.
 * loadInterstitialAd checks the context and server parameters, then derives a distributor id and a
 * placement name. It starts the SDK and, once that completes, claims the placement name in the
 * shared set, installs a listener and loads the ad. The listener turns placement events into
 * mediation callbacks, and onAdAvailable stores the callback that onSuccess returns for later
 * events and showAd. A claimed name is freed on not-available, display error, close, expiry or a
 * show that cannot go ahead, so a load must end in one of these before the same name loads again.
 */
package com.draratix.android

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.core.DraraTixIf
import com.draratix.android.sdk.placement.Placement
import com.draratix.android.sdk.placement.PlacementListener
import java.lang.ref.WeakReference

@Keep
class DraraTixCustomEventInterstitial : DraraTixCustomEvent(), MediationInterstitialAd {

    companion object {
        private const val TAG = "DraraTixInterstitial"
        /**
         * Names claimed by interstitial loads that are not yet freed, shared by every instance of
         * this class in the process; the rewarded class keeps its own separate set.
         */
        val fullscreenPlacementSet = HashSet<String>()
    }

    /**
     * A weak reference, so keeping the adapter does not keep the Context alive; showAd only checks
     * that it is still reachable.
     */
    private var contextWeakReference: WeakReference<Context>? = null
    /**
     * Stays empty until a load passes validation; the getter below looks the placement up again on
     * each access, so it always follows this field.
     */
    private var placementName: String = ""
    private var mediationInterstitialAdCallback: MediationInterstitialAdCallback? = null
    private val interstitialPlacement: Placement
        get() = DraraTix.getPlacement(placementName)

    override fun loadInterstitialAd(mediationAdConfiguration: MediationInterstitialAdConfiguration, mediationAdLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) {
        val context: Context = mediationAdConfiguration.context
        // Every failure before SDK start leaves placementName unset and the shared set untouched.
        if (isInvalidContext(context)) {
            mediationAdLoadCallback.onFailure(AdError(3, "Context is invalid", "DraraTix"))
            return
        }

        val serverParameters: Bundle = mediationAdConfiguration.serverParameters
        val parametersFromBundle = getParametersFromBundle(serverParameters)
        if (parametersFromBundle == null) {
            mediationAdLoadCallback.onFailure(AdError(3, "Server parameters are null", "DraraTix"))
            return
        }

        val distributorId = getDistributorId(parametersFromBundle)
        if (distributorId == null) {
            Log.e(TAG, "Distributor is invalid, initialization failed")
            mediationAdLoadCallback.onFailure(AdError(3, "Distributor is invalid, initialization failed", "DraraTix"))
            return
        }

        // Stored only after every check has passed.
        this.contextWeakReference = WeakReference(context)
        this.placementName = getPlacementName(parametersFromBundle, "Interstitial")

        // Only the explicit TRUE tag gives true; both false and unspecified give false.
        val taggedForChildDirectedTreatment: Boolean = mediationAdConfiguration.taggedForChildDirectedTreatment() == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
        DraraTixInitController.initializeSDKWithDistributorId(context, distributorId, taggedForChildDirectedTreatment, object : DraraTixIf.DraraTixInitializationListener {
            override fun initializationComplete() {
                // A name still held by another load of this class fails here before any listener
                // is set, so the holder's events are not redirected.
                if (fullscreenPlacementSet.contains(placementName)) {
                    Log.e(TAG, "Placement already in use.")
                    mediationAdLoadCallback.onFailure(AdError(3, "Placement already in use.  No fill.", "DraraTix"))
                    return
                }
                fullscreenPlacementSet.add(placementName)

                interstitialPlacement.setPlacementListener(object : PlacementListener {

                    override fun onAdAvailable(placement: Placement) {
                        // The mediation callback exists only from this point; before it, the ?.
                        // calls in the other events send nothing.
                        this@DraraTixCustomEventInterstitial.mediationInterstitialAdCallback = mediationAdLoadCallback.onSuccess(this@DraraTixCustomEventInterstitial)
                    }

                    override fun onAdNotAvailable(placement: Placement) {
                        mediationAdLoadCallback.onFailure(AdError(3, "Ad not available for placement ${placement.name}", "DraraTix"))
                        // Freeing the name after the failure lets a later load claim it again.
                        fullscreenPlacementSet.remove(placementName)
                    }

                    override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) {
                        Log.d(TAG, "onAdDisplayError for placement ${placement.name} with error $draraTixError")
                        this@DraraTixCustomEventInterstitial.mediationInterstitialAdCallback?.onAdFailedToShow(AdError(3, "Ad display error for placement ${placement.name}", "DraraTix"))
                        fullscreenPlacementSet.remove(placementName)
                    }

                    override fun onAdStarted(placement: Placement) {
                        this@DraraTixCustomEventInterstitial.mediationInterstitialAdCallback?.onAdOpened()
                    }

                    override fun onAdClosed(placement: Placement, finished: Boolean) {
                        this@DraraTixCustomEventInterstitial.mediationInterstitialAdCallback?.onAdClosed()
                        fullscreenPlacementSet.remove(placementName)
                    }

                    override fun onAdExpired(placement: Placement) {
                        Log.d(TAG, "onAdExpired for placement ${placement.name}")
                        // Expiry frees the name but sends nothing to the mediation callback.
                        fullscreenPlacementSet.remove(placementName)
                    }
                })

                interstitialPlacement.loadAd()
            }

            // The name was never claimed on this path, so there is nothing to remove.
            override fun initializationFailed() {
                mediationAdLoadCallback.onFailure(AdError(3, "Initialization Failed", "DraraTix"))
            }
        })

    }

    override fun showAd(context: Context) {
        // If the Context has been collected, the ad is reported closed and the name freed without
        // showing anything.
        if (this.contextWeakReference?.get() == null) {
            Log.w(TAG, "A valid Context is required to show DraraTix.")
            mediationInterstitialAdCallback?.onAdClosed()
            fullscreenPlacementSet.remove(placementName)
            return
        }

        // Availability is checked again at show time; when nothing is available, a close is
        // reported rather than a show failure, and the name is freed.
        if (interstitialPlacement.isAdAvailable) {
            interstitialPlacement.showAd();
        } else {
            Log.w(TAG,"No ad available when requesting to show a interstitial ad.")
            mediationInterstitialAdCallback?.onAdClosed()
            fullscreenPlacementSet.remove(placementName)
        }
    }
}
