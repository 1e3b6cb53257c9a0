/*
 * Contract for a pre-bid step: loadAd fills the caller's AdRequest.Builder from FAdsParams and an
 * Activity and returns it through biddingCallback, while destroy() releases the step's hook; @Keep
 * stops shrinking from removing it.
 */
package com.almedex.admobmediation.bidding

import android.app.Activity
import androidx.annotation.Keep
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.GenericCallback
import com.google.android.gms.ads.AdRequest

@Keep
interface BiddingAPI {

    fun destroy()

    fun loadAd(
        fAdsParams: FAdsParams,
        adRequest: AdRequest.Builder,
        context: Activity,
        biddingCallback: GenericCallback<AdRequest.Builder>
    )
}
