/*
 * Adapts a MoPub interstitial to the FadsCustomEventInterstitial contract. loadInterstitial stores
 * the caller's listener and extras, builds a MoPub interstitial for the adUnitId server extra and
 * starts loading it. A private MoPub listener forwards click, dismiss, fail, load and show events
 * to the stored listener. On load it first captures the creative id and publisher revenue so
 * getCreativeId and getRevenue can return them. onInvalidate destroys the MoPub object and clears
 * the listener and captured values, and showInterstitial and isReady act on whatever MoPub object
 * the last load created.
 */
package com.almedex.fadskit.sdk.ads.mopub

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.almedex.fadskit.b.a.h
import com.almedex.fadskit.b.c.a_2
import com.almedex.fadskit.b.c.e
import com.almedex.fadskit.sdk.interstitial.FadsCustomEventInterstitial
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.logs.b
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial as MoPubAdInterstitial

class MoPubInterstitial : FadsCustomEventInterstitial() {
    /**
     * Creative id captured when the ad loads; null before that and after onInvalidate.
     */
    private var creative: String? = null
    private var mopubRevenue: String? = null
    private var moPubInterstitial: MoPubAdInterstitial? = null
    private var fadsCustomEventInterstitialListener: FadsCustomEventInterstitial.FadsCustomEventInterstitialListener? = null
    /**
     * Kept so the skip report in onInterstitialLoaded can still use the extras after the listener
     * has been cleared.
     */
    private var localExtras: Map<String, Any>? = null
    /**
     * One listener instance is reused for every MoPub object that loadInterstitial creates. Each
     * callback reads the listener field at call time, so once onInvalidate sets it to null, events
     * are no longer delivered.
     */
    private val moPubInterstitialListener: MoPubAdInterstitial.InterstitialAdListener = object :
        MoPubAdInterstitial.InterstitialAdListener {
        override fun onInterstitialClicked(interstitial: MoPubAdInterstitial?) {
            fadsCustomEventInterstitialListener?.onInterstitialClicked()
        }

        override fun onInterstitialDismissed(interstitial: MoPubAdInterstitial?) {
            fadsCustomEventInterstitialListener?.onInterstitialDismissed()
        }

        override fun onInterstitialFailed(
            interstitial: MoPubAdInterstitial?,
            errorCode: MoPubErrorCode?
        ) {
            // The MoPub error code goes only to the log; the listener receives the generic
            // load-failed message.
            b.do__2.do__4(LogMessages.INTERSTITIAL_LOAD_FAILED.text, errorCode)
            fadsCustomEventInterstitialListener?.onInterstitialFailed(LogMessages.INTERSTITIAL_LOAD_FAILED)
        }

        override fun onInterstitialLoaded(interstitial: MoPubAdInterstitial) {
            // Captured before notifying, so the listener can already read getCreativeId and
            // getRevenue inside its onInterstitialLoaded.
            creative = getMoPubCreativeId(interstitial)
            mopubRevenue = getMoPubImpressionData(interstitial)
            if (fadsCustomEventInterstitialListener != null) {
                fadsCustomEventInterstitialListener?.onInterstitialLoaded()
            } else {
                // Nobody is listening any more: report the loaded ad as skipped
                h.do__2.do__3(
                    "ad_interstitial_skip_cached",
                    "interstitial",
                    a_2.do__2(localExtras),
                    creative
                )
            }
        }

        override fun onInterstitialShown(interstitial: MoPubAdInterstitial?) {
            // A single MoPub shown event is reported as both shown and impression, in that order.
            fadsCustomEventInterstitialListener?.let {
                it.onInterstitialShown()
                it.onInterstitialImpression()
            }
        }
    }

    init {
        MoPubAdapterConfiguration.grantMopubConsent()
        MoPubAdapterConfiguration.grantMopubConsent()
    }

    private fun extrasAreValid(serverExtras: Map<String, String>): Boolean {
        return serverExtras.containsKey("adUnitId")
    }

    /**
     * Prefers the DSP creative id and falls back to the plain creative id when the DSP id is null
     * or empty. For example, dspCreativeId "" and creativeId "c1" give "c1". Stays null when the
     * controller or its ad response is missing.
     */
    private fun getMoPubCreativeId(moPubInterstitial: MoPubAdInterstitial): String? {
        var resultCreativeId: String? = null
        e.do__3 {
            var moPubCreativeIdTemp: String? = null
            if (moPubInterstitial.adViewController != null) {
                val response = moPubInterstitial.adViewController?.adResponse
                if (response != null) {
                    val dspCreativeId = response.dspCreativeId
                    val creativeId = response.creativeId
                    moPubCreativeIdTemp = if (TextUtils.isEmpty(dspCreativeId)) {
                        creativeId
                    } else {
                        dspCreativeId
                    }
                }
            }
            resultCreativeId = moPubCreativeIdTemp
        }
        return resultCreativeId
    }

    private fun getMoPubImpressionData(moPubInterstitial: MoPubAdInterstitial): String? {
        var mopubImpressionData: String? = null
        e.do__3 {
            if (moPubInterstitial.adViewController != null) {
                val response = moPubInterstitial.adViewController?.adResponse
                if (response != null) {
                    // With no impression data this gives a null value.
                    mopubImpressionData =
                        response.impressionData?.publisherRevenue?.toString()
                }
            }
        }
        return mopubImpressionData
    }

    fun clear() {
        // Unlike onInvalidate, this keeps the reference, the listener and the captured values.
        moPubInterstitial?.destroy()
    }

    override fun getCreativeId(): String? = creative
    override fun getRevenue(): String? = mopubRevenue

    override fun isReady(): Boolean {
        // False before any load has created a MoPub object and after onInvalidate has nulled it.
        return moPubInterstitial?.isReady ?: false
    }

    override fun loadInterstitial(
        context: Context,
        fadsCustomEventInterstitialListener: FadsCustomEventInterstitial.FadsCustomEventInterstitialListener,
        localExtras: Map<String, Any>,
        serverExtras: Map<String, String>
    ) {
        this.localExtras = localExtras
        this.fadsCustomEventInterstitialListener = fadsCustomEventInterstitialListener
        // Only the key's presence is checked here; an empty value is rejected in the else branch
        // below.
        if (extrasAreValid(serverExtras)) {
            val adUnitId = serverExtras["adUnitId"]
            adUnitId?.let {
                if (it.isNotEmpty()) {
                    // A MoPub interstitial is built from an Activity. For any other context the
                    // failure is reported, and the block below then does nothing because the as?
                    // cast yields null.
                    if (context !is Activity) {
                        fadsCustomEventInterstitialListener.onInterstitialFailed(
                            LogMessages.INTERSTITIAL_INIT_ERROR
                        )
                    }
                    (context as? Activity)?.let { activity ->
                        moPubInterstitial = MoPubAdInterstitial(activity, it)
                        moPubInterstitial?.setInterstitialAdListener(moPubInterstitialListener)
                        moPubInterstitial?.load()
                        b.do__2.do__4(LogMessages.INTERSTITIAL_INIT_OK.text, it)
                    }
                } else {
                    // Reached when adUnitId is present but empty, e.g. serverExtras mapping
                    // adUnitId to "".
                    fadsCustomEventInterstitialListener.onInterstitialFailed(
                        LogMessages.INTERSTITIAL_INIT_ERROR
                    )
                }
            }
        } else {
            b.do__2.do__4(LogMessages.INTERSTITIAL_INIT_ERROR.text, serverExtras)
            fadsCustomEventInterstitialListener.onInterstitialFailed(
                LogMessages.INTERSTITIAL_INIT_ERROR
            )
        }
    }

    /**
     * Clearing the captured values makes getCreativeId and getRevenue return null until the next
     * load succeeds.
     */
    override fun onInvalidate() {
        moPubInterstitial?.destroy()
        moPubInterstitial = null
        fadsCustomEventInterstitialListener = null
        creative = null
        mopubRevenue = null
    }

    override fun showInterstitial() {
        // Does nothing when no MoPub object exists.
        moPubInterstitial?.show()
    }
}
