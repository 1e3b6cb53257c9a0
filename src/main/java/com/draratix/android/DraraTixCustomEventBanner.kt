/*
 * AdMob custom banner adapter for DraraTix. loadBannerAd checks the context and server parameters,
 * then initializes the SDK with the distributor ID and child-directed flag. After that it builds a
 * DraraTixBannerView sized like the AdMob request and routes its events to
 * DraraTixBannerAdListener. The listener writes mediationBannerAdCallback and attachJob back onto
 * this object, which also listens to the view's attach state. Detaching cancels the timer, clears
 * the callback and destroys the view. One instance holds a single callback and job, so a second
 * load overwrites those from the first.
 */
package com.draratix.android

import android.content.Context
import android.util.Log
import android.view.View
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.draratix.android.sdk.banner.DraraTixBannerSize
import com.draratix.android.sdk.banner.DraraTixBannerView
import com.draratix.android.sdk.core.DraraTixIf
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job

@Keep
class DraraTixCustomEventBanner : DraraTixCustomEvent(), View.OnAttachStateChangeListener {
    companion object {
        private const val TAG = "DraraTixBanner"
    }

    /**
     * Set in loadBannerAd before SDK initialization; the listener reads it in its failure message.
     */
    internal var placementName: String = ""
    /**
     * Set by the listener from AdMob's onSuccess result and cleared on detach.
     */
    internal var mediationBannerAdCallback: MediationBannerAdCallback? = null
    private var contextWeakReference: WeakReference<Context>? = null

    /**
     * Pending delayed destroy for a loaded view not yet requested by AdMob; null when nothing is
     * pending.
     */
    internal var attachJob: Job? = null

    private fun getAdSize(adSize: AdSize): DraraTixBannerSize {
        // Always a custom size from AdMob's width and height; for example, 320x50 becomes
        // DraraTixAdSizeCustom(320, 50).
        return DraraTixBannerSize.DraraTixAdSizeCustom(adSize.width, adSize.height)
    }

    override fun loadBannerAd(
        mediationAdConfiguration: MediationBannerAdConfiguration,
        mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
    ) {
        val context: Context = mediationAdConfiguration.context
        // Checked before any field is written, so a rejected request leaves this object's state
        // unchanged.
        if (isInvalidContext(context)) {
            mediationAdLoadCallback.onFailure(AdError(3, "Context is invalid", MEDIATION_DOMAIN))
            return
        }
        val parametersFromBundle = getParametersFromBundle(mediationAdConfiguration.serverParameters)
        // getDistributorId runs only when parameters were parsed; a null from either step fails
        // the load with code 3.
        val distributorId = parametersFromBundle?.let { getDistributorId(it) }
        if (parametersFromBundle == null || distributorId == null) {
            mediationAdLoadCallback.onFailure(AdError(3, "Distributor is invalid, initialization failed", MEDIATION_DOMAIN))
            return
        }
        contextWeakReference = WeakReference(context)
        placementName = getPlacementName(parametersFromBundle, "Banner")
        // Only the explicit TRUE tag counts; both unspecified and false pass false.
        val taggedForChildDirectedTreatment = mediationAdConfiguration.taggedForChildDirectedTreatment() == RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
        DraraTixInitController.initializeSDKWithDistributorId(context, distributorId, taggedForChildDirectedTreatment, object : DraraTixIf.DraraTixInitializationListener {
            override fun initializationComplete() {
                // The view is created only after initialization completes, so a failed init never
                // builds one.
                val ad = DraraTixBannerView(context, placementName, getAdSize(mediationAdConfiguration.adSize))
                ad.setListener(DraraTixBannerAdListener(this@DraraTixCustomEventBanner, mediationAdLoadCallback))
                ad.loadAd()
            }

            override fun initializationFailed() {
                mediationAdLoadCallback.onFailure(AdError(3, "Initialization Failed", MEDIATION_DOMAIN))
            }
        })
    }

    override fun onViewAttachedToWindow(v: View) {
        Log.d(TAG, "Banner attached to window")
    }

    /**
     * Detaching ends the banner. Later listener events are dropped, and v must be a
     * DraraTixBannerView or the cast throws.
     */
    override fun onViewDetachedFromWindow(v: View) {
        Log.d(TAG, "Banner detached from window ${hashCode()}")

        // Stops the ten-minute timer so it cannot call destroy a second time on this view.
        attachJob?.cancel()
        attachJob = null

        mediationBannerAdCallback = null

        (v as DraraTixBannerView).destroy()
    }
}
