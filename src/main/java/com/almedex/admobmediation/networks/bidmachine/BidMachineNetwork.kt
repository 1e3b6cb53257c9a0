/*
 * Wraps the BidMachine SDK for the mediation layer. It reads BidMachine settings from the bidder
 * maps, initializes the SDK and runs banner, interstitial and rewarded bid requests.
 * initBidMachineParams must run before initializeSdk, because initSdk reads the sourceId and
 * isTestMode that setBidderParams writes into fadsBidMachineParams. The ready callback fires at
 * most once: on SDK init, after the 5-second timer, on a blank seller id or on error, whichever
 * comes first. Each load method stores its callback in a shared field and reports null when its
 * feature flag is off or the request fails.
 */
package com.almedex.admobmediation.networks.bidmachine

import android.content.Context
import com.almedex.admobmediation.FAdsParams
import com.almedex.admobmediation.FAdsUtils
import com.almedex.admobmediation.GenericCallback
import com.almedex.admobmediation.featureprovider.FeatureFlagProvider
import com.almedex.admobmediation.featureprovider.FeatureFlags
import com.almedex.admobmediation.isNotBlankOrNotEmpty
import com.almedex.admobmediation.tryWithErrorCallback
import io.bidmachine.BidMachine
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerSize
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.models.AuctionResult
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError

/**Key for get value of BidMachine seller id - "sellerId" */
const val KEY_BID_MACHINE_SELLER_ID = "sellerId"
/**Key for get value of BidMachine boolean parameter of test mode - "isTest" */
const val KEY_BID_MACHINE_TEST_MODE = "isTest"
/**Name of BidMachine network in the bidders maps - "bidmachine" */
const val NAME_NETWORK_BID_MACHINE = "bidmachine"

object BidMachineNetwork {

    /**
     * One instance for the object's lifetime, so stop() in invokeIsReady cancels the timeout
     * posted by initSdk.
     */
    private val bidMachineTimers: BidMachineTimers = BidMachineTimers()
    /**
     * Set by initializeSdk and cleared on first use, so readiness is reported at most once per
     * initializeSdk call.
     */
    private var initializedCallback: (() -> Unit)? = null
    /**
     * Null until initializeSdk runs; while null, every load method treats its flag as off and
     * reports null.
     */
    private var featureFlagProvider: FeatureFlagProvider? = null

    /**
     * Reached from the timeout, SDK init, a blank seller id and the error path. Stopping the timer
     * first keeps the delayed task from firing after a real init, and nulling the callback turns
     * later calls into no-ops.
     */
    internal fun invokeIsReady(){
        bidMachineTimers.stop()
        initializedCallback?.let { it() }
        initializedCallback = null
    }

    /**
     * Sets each ad type's enable flag from whether its bidder map has the "bidmachine" key, then
     * takes sellerId and isTest from the last non-null map in banner, interstitial, rewarded
     * order. Example: banner and rewarded both configured means rewarded's sellerId is used.
     */
    private fun setBidderParams(fAdsParams: FAdsParams) = with(fAdsParams) {
        // The params of the last configured ad type are used for the SDK setup
        var data: HashMap<String, String>? = null
        // A key that is present but maps to null leaves that type's enable flag at its previous
        // value.
        if (bannerBidders.containsKey(NAME_NETWORK_BID_MACHINE)) {
            data = bannerBidders[NAME_NETWORK_BID_MACHINE]
            if (data != null) {
                fadsBidMachineParams.isBannerEnable = true
            }
        } else
            fadsBidMachineParams.isBannerEnable = false

        if (interstitialBidders.containsKey(NAME_NETWORK_BID_MACHINE)) {
            val interstitialData = interstitialBidders[NAME_NETWORK_BID_MACHINE]
            if (interstitialData != null) {
                fadsBidMachineParams.isInterstitialEnable = true
                data = interstitialData
            }
        } else
            fadsBidMachineParams.isInterstitialEnable = false

        if (rewardedBidders.containsKey(NAME_NETWORK_BID_MACHINE)) {
            val rewardedData = rewardedBidders[NAME_NETWORK_BID_MACHINE]
            if (rewardedData != null) {
                fadsBidMachineParams.isRewardedEnable = true
                data = rewardedData
            }
        } else
            fadsBidMachineParams.isRewardedEnable = false

        // When no ad type has a map, sourceId and isTestMode keep their earlier values.
        data?.let {
            if (it.containsKey(KEY_BID_MACHINE_SELLER_ID)) {
                val value = it[KEY_BID_MACHINE_SELLER_ID]
                if (value != null)
                    fadsBidMachineParams.sourceId = value
            }
            if (it.containsKey(KEY_BID_MACHINE_TEST_MODE)) {
                val value = it[KEY_BID_MACHINE_TEST_MODE]
                if (value != null)
                    // "1" gives true and any other integer gives false; a non-numeric string makes
                    // toInt throw.
                    fadsBidMachineParams.isTestMode = value.toInt() == 1
            } else
                fadsBidMachineParams.isTestMode = false
        }
    }

    /**
     * The second lambda only writes a log line, so params left half-set by a throw stay as they
     * are.
     */
    fun initBidMachineParams(fAdsParams: FAdsParams) =
        tryWithErrorCallback({ setBidderParams(fAdsParams) }) {
            FAdsUtils.writeLogs("BidMachine initBidMachineParams onError")
        }

    private fun initSdk(fAdsParams: FAdsParams, context: Context) {
        val sourceId = fAdsParams.fadsBidMachineParams.sourceId
        val isTestMode = fAdsParams.fadsBidMachineParams.isTestMode
        // With no seller id the SDK is never touched, and the caller is released at once.
        if (isNotBlankOrNotEmpty(sourceId)) {
            BidMachine.setLoggingEnabled(fAdsParams.isLog)
            BidMachine.setTestMode(isTestMode)
            // Posted before initialize, so a slow or silent SDK init still releases the caller
            // after the timeout.
            bidMachineTimers.post {
                invokeIsReady()
            }
            BidMachine.initialize(context, sourceId) {
                onSdkInitialized()
            }
        } else {
            invokeIsReady()
        }
    }

    private fun onSdkInitialized() {
        invokeIsReady()
    }

    /**
     * Must be called before any load method, because it installs featureFlagProvider. The callback
     * is stored before initSdk runs, since initSdk may call invokeIsReady synchronously on a blank
     * seller id.
     */
    fun initializeSdk(
        context: Context,
        fAdsParams: FAdsParams,
        provider: FeatureFlagProvider,
        readyCallback: () -> Unit
    ) {
        initializedCallback = readyCallback
        featureFlagProvider = provider
        // Errors also report ready, so the caller is never left waiting on a failed init.
        tryWithErrorCallback({ initSdk(fAdsParams, context) }) {
            invokeIsReady()
        }
    }

    /**
     * Holds the callback of the latest loadBannerAd call; pending listeners compare against it
     * before delivering.
     */
    internal var bannerBiddingCallback: GenericCallback<BannerRequest?>? = null

    /**
     * Each listener reports to the callback of its own call, and only while that callback is still
     * the field's value, so a later call or removeBannerCallback drops an older request's result.
     */
    fun loadBannerAd(
        fAdsParams: FAdsParams,
        context: Context,
        bannerBiddingCallback: GenericCallback<BannerRequest?>?
    ) {
        try {
            this.bannerBiddingCallback = bannerBiddingCallback
            // A missing provider counts as the feature being off.
            val enable = featureFlagProvider?.isFeatureEnabled(FeatureFlags.IS_BID_MACHINE_BANNER_ENABLE) ?: false
            if (enable) {
                // Tablets get the 728x90 leaderboard, everything else 320x50.
                val bannerSize: BannerSize =
                    if (fAdsParams.isTablet) BannerSize.Size_728x90 else BannerSize.Size_320x50
                BannerRequest.Builder().setSize(bannerSize)
                    .setListener(object : BannerRequest.AdRequestListener {
                        private fun deliver(value: BannerRequest?) { if (this@BidMachineNetwork.bannerBiddingCallback === bannerBiddingCallback) bannerBiddingCallback?.invoke(value) }

                        override fun onRequestSuccess(
                            request: BannerRequest,
                            result: AuctionResult
                        ) {
                            FAdsUtils.writeLogs("[Bidding] Banner. BidMachineRequest success. Extras: $result")
                            deliver(request)
                        }

                        override fun onRequestFailed(
                            request: BannerRequest,
                            bmError: BMError
                        ) {
                            FAdsUtils.writeLogs("[Bidding] Banner. BidMachineRequest failure: ${bmError.message}")
                            deliver(null)
                        }

                        override fun onRequestExpired(request: BannerRequest) {
                            FAdsUtils.writeLogs("[Bidding] Banner. BidMachineRequest expired")
                            deliver(null)
                        }
                    }).build().request(context)
            } else {
                FAdsUtils.writeLogs("[Bidding] Banner. BidMachine is not enabled.")
                // The disabled path answers synchronously, before loadBannerAd returns.
                this@BidMachineNetwork.bannerBiddingCallback?.invoke(null)
            }
        } catch (noDef: NoClassDefFoundError) {
            FAdsUtils.writeLogs("[Bidding] Banner. Error BidMachine loadBannerAd: NoClassDefFoundError")
            this@BidMachineNetwork.bannerBiddingCallback?.invoke(null)
        } catch (e: Exception) {
            this@BidMachineNetwork.bannerBiddingCallback?.invoke(null)
        }
    }

    /**
     * Holds the callback of the latest loadInterAd call, used by deliver to drop results of older
     * requests.
     */
    internal var interBiddingCallback: GenericCallback<InterstitialRequest?>? = null

    /**
     * Same flow as loadBannerAd without a size choice. Here the field is assigned before the try,
     * so it is set even if the flag lookup throws.
     */
    fun loadInterAd(
        context: Context,
        interBiddingCallback: GenericCallback<InterstitialRequest?>?
    ) {
        this.interBiddingCallback = interBiddingCallback
        try {
            val enable = featureFlagProvider?.isFeatureEnabled(FeatureFlags.IS_BID_MACHINE_INTERSTITIAL_ENABLE) ?: false
            if (enable) {
                InterstitialRequest.Builder().setListener(object : InterstitialRequest.AdRequestListener{
                    // Compares the callback captured by this listener with the current field, so a
                    // later loadInterAd or removeInterstitialCallback silences this request.
                    private fun deliver(value: InterstitialRequest?) { if (this@BidMachineNetwork.interBiddingCallback === interBiddingCallback) interBiddingCallback?.invoke(value) }

                    override fun onRequestSuccess(
                        request: InterstitialRequest,
                        result: AuctionResult
                    ) {
                        FAdsUtils.writeLogs("[Bidding] Interstitial. BidMachineRequest success. Extras: $result")
                        deliver(request)
                    }

                    override fun onRequestFailed(
                        request: InterstitialRequest,
                        bmError: BMError
                    ) {
                        FAdsUtils.writeLogs("[Bidding] Interstitial. BidMachineRequest failure: ${bmError.message}")
                        deliver(null)
                    }

                    override fun onRequestExpired(request: InterstitialRequest) {
                        FAdsUtils.writeLogs("[Bidding] Interstitial. BidMachineRequest expired")
                        deliver(null)
                    }
                }).build().request(context)
            } else {
                FAdsUtils.writeLogs("[Bidding] Interstitial. BidMachine is not enabled.")
                this@BidMachineNetwork.interBiddingCallback?.invoke(null)
            }
        } catch (noDef: NoClassDefFoundError) {
            FAdsUtils.writeLogs("[Bidding] Interstitial. Error BidMachine loadInterAd: NoClassDefFoundError")
            this@BidMachineNetwork.interBiddingCallback?.invoke(null)
        } catch (e: Exception) {
            this@BidMachineNetwork.interBiddingCallback?.invoke(null)
        }
    }

    /**
     * Holds the callback of the latest loadRewardedAd call; deliver checks it by identity.
     */
    internal var rewardedBiddingCallback: GenericCallback<RewardedRequest?>? = null

    /**
     * Same flow as loadInterAd for rewarded requests, gated by the rewarded feature flag.
     */
    fun loadRewardedAd(
        context: Context,
        rewardedBiddingCallback: GenericCallback<RewardedRequest?>?
    ) {
        this.rewardedBiddingCallback = rewardedBiddingCallback
        try {
            val enable = featureFlagProvider?.isFeatureEnabled(FeatureFlags.IS_BID_MACHINE_REWARDED_ENABLE) ?: false
            if (enable) {
                RewardedRequest.Builder().setListener(object : RewardedRequest.AdRequestListener {
                    // Results of a request whose callback has since been replaced or removed are
                    // discarded, not delivered.
                    private fun deliver(value: RewardedRequest?) { if (this@BidMachineNetwork.rewardedBiddingCallback === rewardedBiddingCallback) rewardedBiddingCallback?.invoke(value) }

                    override fun onRequestSuccess(
                        request: RewardedRequest,
                        result: AuctionResult
                    ) {
                        FAdsUtils.writeLogs("[Bidding] Rewarded. BidMachineRequest success. Extras: $result")
                        deliver(request)
                    }

                    override fun onRequestFailed(
                        request: RewardedRequest,
                        bmError: BMError
                    ) {
                        FAdsUtils.writeLogs("[Bidding] Rewarded. BidMachineRequest failure: ${bmError.message}")
                        deliver(null)
                    }

                    override fun onRequestExpired(request: RewardedRequest) {
                        FAdsUtils.writeLogs("[Bidding] Rewarded. BidMachineRequest expired")
                        deliver(null)
                    }
                }).build().request(context)
            } else {
                FAdsUtils.writeLogs("[Bidding] Rewarded. BidMachine is not enabled.")
                this@BidMachineNetwork.rewardedBiddingCallback?.invoke(null)
            }
        } catch (noDef: NoClassDefFoundError) {
            FAdsUtils.writeLogs("[Bidding] Rewarded. Error BidMachine loadRewardedAd: NoClassDefFoundError")
            this@BidMachineNetwork.rewardedBiddingCallback?.invoke(null)
        } catch (e: Exception) {
            this@BidMachineNetwork.rewardedBiddingCallback?.invoke(null)
        }
    }

    /**
     * After this, any pending banner listener drops its result, because deliver's identity check
     * fails against null.
     */
    fun removeBannerCallback() {
        this.bannerBiddingCallback = null
    }

    /**
     * Silences any interstitial request still in flight, for the same identity-check reason.
     */
    fun removeInterstitialCallback() {
        this.interBiddingCallback = null
    }

    /**
     * Silences any rewarded request still in flight; the next loadRewardedAd installs a fresh
     * callback.
     */
    fun removeRewardedCallback() {
        this.rewardedBiddingCallback = null
    }
}
