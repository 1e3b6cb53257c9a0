/*
 * Forwards DraraTix banner events to AdMob mediation callbacks for one DraraTixCustomEventBanner.
 * On load it registers the banner as the view's attach listener, reports success to AdMob, stores
 * the returned MediationBannerAdCallback on the banner and starts a timed destroy job. When AdMob
 * asks for the view, that job is cancelled. On failure it reports error code 3 and destroys the
 * view. Click, open, close and leave events go through the stored callback, which detach sets to
 * null, so later events are dropped.
 */
package com.draratix.android

import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.draratix.android.sdk.banner.DraraTixBannerListener
import com.draratix.android.sdk.banner.DraraTixBannerView
import com.draratix.android.sdk.core.DraraTixErrors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DraraTixBannerAdListener(
    private val banner: DraraTixCustomEventBanner,
    private val mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
) : DraraTixBannerListener {

    override fun onAdLoaded(ad: DraraTixBannerView) {
        Log.d("DraraTixBanner", "onAdLoaded")
        // Detaching the view ends the banner; one that AdMob never asks for is destroyed after 10 minutes.
        ad.addOnAttachStateChangeListener(banner)
        // The lambda runs only when AdMob asks for the view, and that request is what stops the
        // timed destroy.
        banner.mediationBannerAdCallback = mediationAdLoadCallback.onSuccess(MediationBannerAd { bannerViewRequested(banner, ad) })
        // Launched on the main dispatcher; either bannerViewRequested or onViewDetachedFromWindow
        // cancels the stored job.
        banner.attachJob = CoroutineScope(Dispatchers.Main).launch { banner.destroyUnrequestedBanner(ad) }
    }

    private fun bannerViewRequested(
        banner: DraraTixCustomEventBanner,
        ad: DraraTixBannerView,
    ): View {
        Log.d("DraraTixBanner", "Banner View Requested")
        // Cancelling before handing back the view keeps the timer from destroying a banner that is
        // now on screen.
        banner.attachJob?.cancel()
        banner.attachJob = null
        return ad
    }

    override fun onAdFailedToLoad(ad: DraraTixBannerView, error: DraraTixErrors) {
        Log.e("DraraTixBanner", "onAdFailedToLoad: $error")
        mediationAdLoadCallback.onFailure(
            AdError(
                3,
                "Ad not available for placement ${banner.placementName}:  $error",
                "DraraTix",
            ),
        )
        // The failed view is not stored anywhere, so it is destroyed here after AdMob is told.
        ad.destroy()
    }

    override fun onAdClicked(ad: DraraTixBannerView) {
        Log.d("DraraTixBanner", "onAdClicked")
        // The ?. call drops the event once detach has cleared the callback.
        banner.mediationBannerAdCallback?.reportAdClicked()
    }

    override fun onAdOpened(ad: DraraTixBannerView) {
        Log.d("DraraTixBanner", "onAdOpened")
        banner.mediationBannerAdCallback?.onAdOpened()
    }

    override fun onAdClosed(ad: DraraTixBannerView) {
        Log.d("DraraTixBanner", "onAdClosed")
        banner.mediationBannerAdCallback?.onAdClosed()
    }

    override fun onAdLeftApplication(ad: DraraTixBannerView) {
        Log.d("DraraTixBanner", "onAdLeftApplication")
        banner.mediationBannerAdCallback?.onAdLeftApplication()
    }
}
