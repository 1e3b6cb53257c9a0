/*
 * Runs a BidMachine banner bid before an AdMob banner load. loadAd asks BidMachineNetwork for a
 * banner request, merges it into the caller's builder when one arrives, and passes that same
 * builder to biddingCallback, while destroy() removes the banner callback.
 */
package com.almedex.admobmediation.bidding

import android.app.Activity
import androidx.annotation.Keep
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.GenericCallback
import com.almedex.admobmediation.networks.bidmachine.BidMachineNetwork
import com.google.ads.mediation.bidmachine.BidMachineUtils
import com.google.android.gms.ads.AdRequest

@Keep
class BiddingBanner : BiddingAPI {

    override fun destroy() {
        BidMachineNetwork.removeBannerCallback()
    }

    override fun loadAd(
        fAdsParams: FAdsParams,
        adRequest: AdRequest.Builder,
        context: Activity,
        biddingCallback: GenericCallback<AdRequest.Builder>
    ) {
        BidMachineNetwork.loadBannerAd(fAdsParams, context) { request ->
            request?.let {
                BidMachineUtils.appendRequest(adRequest, it)
            }
            // runOnUiThread runs at once on the main thread and posts otherwise, so the builder
            // always reaches the caller on the UI thread.
            context.runOnUiThread {
                biddingCallback.invoke(adRequest)
            }
        }
    }
}
