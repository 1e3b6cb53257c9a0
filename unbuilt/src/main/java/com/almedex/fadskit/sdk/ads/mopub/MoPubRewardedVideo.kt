/*
 * Adapts MoPub rewarded ads to FadsCustomEventRewardedVideo, with the adapter registered as the
 * shared MoPub rewarded listener. loadWithSdkInitialized stores the listener and adUnitId and
 * requests an ad. Load callbacks for other ad unit ids are dropped, and a matching success
 * captures creative id and revenue from the rewarded ad manager's current response. Reward amount
 * and label are stored on completion for the reward getters. onInvalidate clears only the
 * listener, so a later load success is reported as skipped, while readiness and showing still go
 * through the stored adUnitId.
 */
package com.almedex.fadskit.sdk.ads.mopub

import android.app.Activity
import android.text.TextUtils
import com.almedex.fadskit.b.a.h
import com.almedex.fadskit.b.c.a_2
import com.almedex.fadskit.sdk.logs.LogMessages
import com.almedex.fadskit.sdk.logs.b
import com.almedex.fadskit.sdk.rewardedvideo.FadsCustomEventRewardedVideo
import com.almedex.fadskit.sdk.rewardedvideo.FadsRewardedVideoListener
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubRewardedAdListener
import com.mopub.mobileads.MoPubRewardedAdManager
import com.mopub.mobileads.MoPubRewardedAds

/**
 * The adapter is itself the MoPub listener. MoPubRewardedAds keeps one shared listener, so
 * load callbacks for other ad units are ignored here; other callbacks are not filtered by ad unit.
 */
class MoPubRewardedVideo : FadsCustomEventRewardedVideo(), MoPubRewardedAdListener {
    private var listener: FadsRewardedVideoListener? = null
    private var rewardAmount: String? = null
    /**
     * Empty until a load sets it. It filters the load callbacks and is the key for hasRewardedAd
     * and showRewardedAd.
     */
    private var adUnitId: String = ""
    private var creativeData: String? = null
    private var revenueMopub: String? = null
    private var rewardType: String? = null
    private var localExtras: Map<String, Any>? = null

    /**
     * Reads the manager's current ad response rather than one looked up by adUnitId. It prefers
     * the DSP creative id and falls back to the plain id when the DSP id is null or empty.
     */
    private fun getMoPubCreativeId(): String? {
        val adResponse = MoPubRewardedAdManager.getAdResponse() ?: return null
        val dspCreativeId = adResponse.dspCreativeId
        val creativeId = adResponse.creativeId

        return when {
            TextUtils.isEmpty(dspCreativeId) -> creativeId
            else -> dspCreativeId
        }
    }

    private fun getMoPubImpressionData(): String? {
        val adResponse = MoPubRewardedAdManager.getAdResponse() ?: return null
        // With no impression data this gives a null value.
        return adResponse.impressionData?.publisherRevenue?.toString()
    }

    /**
     * Performs no initialization itself; it only reports whether the MoPub SDK is already
     * initialized.
     */
    override fun checkAndInitializeSdk(
        launcherActivity: Activity,
        localExtras: Map<String, Any>,
        serverExtras: Map<String, String>
    ): Boolean {
        return MoPub.isSdkInitialized()
    }

    override fun getCreativeId(): String? = creativeData
    override fun getRevenue(): String? = revenueMopub

    override fun getRewardAmount(): String? {
        return rewardAmount
    }

    override fun getRewardType(): String? {
        return rewardType
    }

    override fun hasVideoAvailable(): Boolean {
        return MoPubRewardedAds.hasRewardedAd(adUnitId)
    }

    override fun isReady(): Boolean {
        return hasVideoAvailable()
    }

    init {
        MoPubAdapterConfiguration.grantMopubConsent()
    }

    override fun loadWithSdkInitialized(
        activity: Activity,
        listener: FadsRewardedVideoListener,
        localExtras: Map<String, Any>,
        serverExtras: Map<String, String>
    ) {
        this.localExtras = localExtras
        // The runCatching result is discarded, so an exception thrown inside is not passed to the
        // caller and the listener is not told about it.
        runCatching {
            this.listener = listener
            // A missing key is treated like an empty value: serverExtras without adUnitId gives ""
            // and takes the failure branch.
            adUnitId = serverExtras["adUnitId"] ?: ""
            if (adUnitId.isEmpty()) {
                b.do__2.do__4(LogMessages.REWARDED_REQUEST_ERROR.text, adUnitId)
                listener.onRewardedVideoLoadFailure(LogMessages.REWARDED_LOAD_FAILED)
            } else {
                b.do__2.do__4(LogMessages.REWARDED_VIDEO_PARAMS_OK.text)
                // Registered before loading so the load callbacks for this request reach this
                // adapter.
                MoPubRewardedAds.setRewardedAdListener(this)
                MoPubRewardedAds.loadRewardedAd(adUnitId)
            }
        }
    }

    /**
     * adUnitId and the captured values stay in place, so isReady and showVideo still act on the
     * last requested ad unit.
     */
    override fun onInvalidate() {
        listener = null
    }

    override fun onRewardedAdClicked(adUnitId: String) {
        listener?.onRewardedVideoClicked()
    }

    override fun onRewardedAdClosed(adUnitId: String) {
        listener?.onRewardedVideoClosed()
    }

    override fun onRewardedAdCompleted(adUnitIds: Set<String>, reward: MoPubReward) {
        // The amount is stored as text. For example, an amount of 10 labelled "coins" gives "10"
        // and "coins", both set before the listener is notified.
        rewardAmount = reward.amount.toString()
        rewardType = reward.label
        listener?.onRewardedVideoCompleted()
    }

    override fun onRewardedAdLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
        // Callbacks for other ad units arrive through the shared listener and are ignored.
        if (adUnitId != this.adUnitId) return
        listener?.onRewardedVideoLoadFailure(LogMessages.REWARDED_LOAD_FAILED)
        b.do__2.do__4(LogMessages.REWARDED_LOAD_FAILED.text, errorCode.name)
    }

    override fun onRewardedAdLoadSuccess(adUnitId: String) {
        if (adUnitId != this.adUnitId) return
        creativeData = getMoPubCreativeId()
        revenueMopub = getMoPubImpressionData()
        if (listener != null) {
            listener?.onRewardedVideoLoadSuccess()
        } else {
            // Nobody is listening any more: report the loaded ad as skipped
            h.do__2.do__3(
                "ad_rewarded_skip_cached",
                "rewarded",
                a_2.do__2(localExtras),
                creativeData
            )
        }
        // Logged in both branches; the listener passed here may be null.
        b.do__2.do__4(
            LogMessages.REWARDED_CACHED.text,
            MoPubRewardedVideo::class.java.name,
            listener
        )
    }

    /**
     * Unlike the load callbacks, show errors are not filtered by ad unit id.
     */
    override fun onRewardedAdShowError(adUnitId: String, errorCode: MoPubErrorCode) {
        listener?.onRewardedVideoPlaybackError(LogMessages.VIDEO_PLAYBACK_ERROR)
    }

    override fun onRewardedAdStarted(adUnitId: String) {
        listener?.onRewardedVideoStarted()
    }

    override fun showVideo() {
        MoPubRewardedAds.showRewardedAd(adUnitId)
        // hasVideoAvailable is evaluated after the show request, so the log records availability
        // as it stands after that call.
        b.do__2.do__4(
            LogMessages.REWARDED_CLICK_TO_SHOW_ADAPTER_CALLBACK.text,
            MoPubRewardedVideo::class.java.name,
            hasVideoAvailable()
        )
    }
}
