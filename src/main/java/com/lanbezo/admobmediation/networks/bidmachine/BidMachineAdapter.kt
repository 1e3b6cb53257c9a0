/*
 * Runs BidMachine bidding for banner, interstitial and rewarded formats from one singleton.
 * configureParams copies seller id and test mode from the bidder maps into
 * fAdsParams.interstitialCache, and initialize then reads them to start the SDK. initialize fires
 * its ready callback once, either on SDK success or after a timeout from MainThreadScheduler. Each
 * load call stores its format's callback in a field before building a request. The listener built
 * for that request reports the result, or null on failure, expiry, a disabled flag or an
 * exception, only while that field still holds the same callback.
 */
package com.lanbezo.admobmediation.networks.bidmachine

import android.content.Context
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.isNonBlankString
import com.lanbezo.admobmediation.runWithFallback
import com.lanbezo.admobmediation.ValueAction
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureChecker
import com.lanbezo.admobmediation.isNonBlankString
import io.bidmachine.BidMachine
import io.bidmachine.banner.BannerRequest
import io.bidmachine.banner.BannerSize
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.models.AuctionResult
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError

/**
 * Адаптер для SDK BidMachine.
 * Загружает баннер, межстраничную и rewarded-рекламу, управляет инициализацией SDK
 * и передаёт полученные запросы обратно через callback-и.
 */
object BidMachineAdapter {
    /**
     * Shared by initialize and finishInit; its cancelPending clears every task posted through it,
     * not just the timeout.
     */
    private val scheduler = MainThreadScheduler()
    /**
     * Set by initialize and cleared by finishInit after one call, so a later success or timeout
     * finds it null and does nothing.
     */
    private var readyCallback: (() -> Unit)? = null
    private var bannerCallback: ValueAction<BannerRequest>? = null
    private var interstitialCallback: ValueAction<InterstitialRequest>? = null
    private var rewardedCallback: ValueAction<RewardedRequest>? = null
    private var featureProvider: FeatureChecker? = null
    /**
     * Reached from SDK success, the timeout, a blank sellerId or a failing initialize block;
     * cancelling first stops a pending timeout from firing after success.
     */
    private fun finishInit() {
        scheduler.cancelPending()
        readyCallback?.invoke()
        readyCallback = null
    }
    private fun onInitSuccess() = finishInit()
    /**
     * Only logs; unlike the other init paths it neither cancels the timer nor calls the ready
     * callback.
     */
    private fun onInitError() { FAdsUtils.logIfDebug("BidMachine initBidMachineParams onError") }
    private fun onInitTimeout() = finishInit()
    private fun onParamsError() = finishInit()

    /**
     * Picks one map by precedence: rewarded, then interstitial, then banner. For example, if
     * rewarded has a map without sellerId and interstitial has one with it, sellerId stays
     * unchanged because only the rewarded map is read.
     */
    private fun applyBidMachineParams(fAdsParams: FAdsParams) {
        // A missing key sets the format flag false; a present key sets it true only when its value
        // is non-null. The same rules apply to the interstitial and rewarded maps below.
        val bannerMap = (if (fAdsParams.bannerBidders.containsKey("bidmachine")) fAdsParams.bannerBidders["bidmachine"] as HashMap<String, String>?
                        else { fAdsParams.interstitialCache.isBannerBidMachine = false; null })
            ?.also { fAdsParams.interstitialCache.isBannerBidMachine = true }
        val interMap = (if (fAdsParams.interstitialBidders.containsKey("bidmachine")) fAdsParams.interstitialBidders["bidmachine"] as HashMap<String, String>?
                       else { fAdsParams.interstitialCache.isInterstitialBidMachine = false; null })
            ?.also { fAdsParams.interstitialCache.isInterstitialBidMachine = true }
        val rewardedMap = (if (fAdsParams.rewardedBidders.containsKey("bidmachine")) fAdsParams.rewardedBidders["bidmachine"] as HashMap<String, String>?
                          else { fAdsParams.interstitialCache.isRewardedBidMachine = false; null })
            ?.also { fAdsParams.interstitialCache.isRewardedBidMachine = true }
        // Настройки rewarded важнее интерстишиала, а интерстишиала — важнее баннера
        (rewardedMap ?: interMap ?: bannerMap)?.also { params ->
            params["sellerId"]?.also { fAdsParams.interstitialCache.sellerId = it }
            // "1" gives true and any other integer gives false. A non-numeric value makes toInt
            // throw, a missing key gives false, and a key with a null value leaves the flag as it
            // was.
            if (params.containsKey("isTest")) { params["isTest"]?.let { fAdsParams.interstitialCache.isTestMode = it.toInt() == 1 } }
            else fAdsParams.interstitialCache.isTestMode = false
        }
    }

    /**
     * Инициализирует BidMachine SDK и параметры рекламы.
     * Если sellerId пуст — завершает инициализацию без вызова SDK.
     * @param context контекст приложения
     * @param fAdsParams настройки рекламной сети
     * @param provider провайдер feature-флагов
     * @param readyCallback вызывается после завершения инициализации
     */
    fun initialize(context: Context, fAdsParams: FAdsParams, provider: FeatureChecker, readyCallback: () -> Unit) {
        // Overwrites any callback still waiting from an earlier initialize call, which is then not
        // invoked through this field.
        this.readyCallback = readyCallback
        this.featureProvider = provider
        // Reads values written by configureParams, so that call must come first for sellerId and
        // test mode to take effect; a blank sellerId ends initialization at once without calling
        // the SDK.
        runWithFallback(
            block = {
                val sellerId = fAdsParams.interstitialCache.sellerId
                val isTestMode = fAdsParams.interstitialCache.isTestMode
                if (isNonBlankString(sellerId)) {
                    BidMachine.setLoggingEnabled(fAdsParams.isLogEnabled)
                    BidMachine.setTestMode(isTestMode)
                    // Scheduled before BidMachine.initialize so that a completion arriving
                    // straight away still finds a task to cancel; if no completion comes within
                    // 5000 ms, the timeout finishes init instead.
                    scheduler.runDelayed { onInitTimeout() }
                    BidMachine.initialize(context, sellerId) { onInitSuccess() }
                } else finishInit()
            },
            errorBlock = { onParamsError() }
        )
    }

    /**
     * Применяет BidMachine-настройки из бидеров баннера, интерстишиала и rewarded.
     * При ошибке вызывает onInitError.
     * @param fAdsParams настройки рекламной сети
     */
    fun configureParams(fAdsParams: FAdsParams) {
        // The errorBlock here is onInitError, which only logs and never finishes initialization.
        runWithFallback(
            block = { applyBidMachineParams(fAdsParams) },
            errorBlock = { onInitError() }
        )
    }

    @JvmStatic
    fun getBannerCallback() = bannerCallback
    @JvmStatic
    fun getInterstitialCallback() = interstitialCallback
    @JvmStatic
    fun getRewardedCallback() = rewardedCallback
    /**
     * Clearing makes any listener still pending drop its result, since null no longer matches the
     * callback it captured.
     */
    fun clearBannerCallback() { bannerCallback = null }
    fun clearInterstitialCallback() { interstitialCallback = null }
    fun clearRewardedCallback() { rewardedCallback = null }

    /**
     * Each listener keeps the callback that was current when it was created and reports only
     * while that callback is still the current one for its format.
     */
    class BannerListener : BannerRequest.AdRequestListener {
        /**
         * Captured when the listener is built, so loadBannerAd must assign bannerCallback before
         * constructing it.
         */
        private val callback = getBannerCallback()
        /**
         * Compares by reference: a newer loadBannerAd call or clearBannerCallback replaces the
         * field, so the older request's result is dropped instead of reaching the new caller.
         */
        private fun deliver(value: BannerRequest?) { if (callback === getBannerCallback()) callback?.invoke(value) }
        override fun onRequestSuccess(request: BannerRequest, result: AuctionResult) {
            FAdsUtils.logIfDebug("[Bidding] Banner. BidMachineRequest success. Extras: $result")
            deliver(request)
        }
        override fun onRequestFailed(request: BannerRequest, error: BMError) {
            FAdsUtils.logIfDebug("[Bidding] Banner. BidMachineRequest failure: ${error.message}")
            deliver(null)
        }
        override fun onRequestExpired(request: BannerRequest) {
            FAdsUtils.logIfDebug("[Bidding] Banner. BidMachineRequest expired")
            deliver(null)
        }
    }

    /**
     * Загружает BidMachine-ставку на баннерную рекламу.
     */
    fun loadBannerAd(fAdsParams: FAdsParams, context: Context, bannerCallback: ValueAction<BannerRequest>?) {
        try {
            // Assigned first so that BannerListener captures this callback and both catch branches
            // report through it.
            this.bannerCallback = bannerCallback
            // A request is made only when isBlocked returns true for the flag. A null
            // featureProvider, as before initialize, or a false result goes to the else branch and
            // reports null.
            if (featureProvider?.isBlocked(AdsFeature.IS_BID_MACHINE_BANNER_ENABLE) == true) {
                val bannerSizeBid: BannerSize = if (fAdsParams.isTablet) BannerSize.Size_728x90 else BannerSize.Size_320x50
                val bannerRequest: BannerRequest = BannerRequest.Builder().setSize(bannerSizeBid).setListener(BannerListener()).build()
                bannerRequest.request(context)
            } else {
                FAdsUtils.logIfDebug("[Bidding] Banner. BidMachine is not enabled.")
                bannerCallback?.invoke(null)
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("[Bidding] Banner. Error BidMachine loadBannerAd: NoClassDefFoundError")
            bannerCallback?.invoke(null)
        } catch (throwable: Exception) {
            // Any other exception from building or sending the request also ends with a null
            // result.
            this.bannerCallback?.invoke(null) }
    }

    class RewardedListener : RewardedRequest.AdRequestListener {
        /**
         * Same capture-and-compare rule as BannerListener, checked against rewardedCallback.
         */
        private val callback = getRewardedCallback()
        private fun deliver(value: RewardedRequest?) { if (callback === getRewardedCallback()) callback?.invoke(value) }
        override fun onRequestSuccess(request: RewardedRequest, result: AuctionResult) {
            FAdsUtils.logIfDebug("[Bidding] Rewarded. BidMachineRequest success. Extras: $result")
            deliver(request)
        }
        override fun onRequestFailed(request: RewardedRequest, error: BMError) {
            FAdsUtils.logIfDebug("[Bidding] Rewarded. BidMachineRequest failure: ${error.message}")
            deliver(null)
        }
        override fun onRequestExpired(request: RewardedRequest) {
            FAdsUtils.logIfDebug("[Bidding] Rewarded. BidMachineRequest expired")
            deliver(null)
        }
    }

    fun loadRewardedAd(context: Context, rewardedCallback: ValueAction<RewardedRequest>?) {
        // Assigned outside the try and before RewardedListener is built, so the listener captures
        // this callback.
        this.rewardedCallback = rewardedCallback
        try {
            // Same flag rule as banners: only a true isBlocked result sends a request.
            if (this.featureProvider?.isBlocked(AdsFeature.IS_BID_MACHINE_REWARDED_ENABLE) == true) {
                val rewarded: RewardedRequest = RewardedRequest.Builder().setListener(RewardedListener()).build()
                rewarded.request(context)
            } else {
                FAdsUtils.logIfDebug("[Bidding] Rewarded. BidMachine is not enabled.")
                rewardedCallback?.invoke(null)
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("[Bidding] Rewarded. Error BidMachine loadRewardedAd: NoClassDefFoundError")
            rewardedCallback?.invoke(null)
        } catch (throwable: Exception) {
            this.rewardedCallback?.invoke(null)
        }
    }

    class InterstitialListener2 : InterstitialRequest.AdRequestListener {
        /**
         * Same capture-and-compare rule, checked against interstitialCallback; loadInterstitialAd
         * sets that field before building this listener.
         */
        private val callback = getInterstitialCallback()
        private fun deliver(value: InterstitialRequest?) { if (callback === getInterstitialCallback()) callback?.invoke(value) }
        override fun onRequestSuccess(request: InterstitialRequest, result: AuctionResult) {
            FAdsUtils.logIfDebug("[Bidding] Interstitial. BidMachineRequest success. Extras: $result")
            deliver(request)
        }
        override fun onRequestFailed(request: InterstitialRequest, error: BMError) {
            FAdsUtils.logIfDebug("[Bidding] Interstitial. BidMachineRequest failure: ${error.message}")
            deliver(null)
        }
        override fun onRequestExpired(request: InterstitialRequest) {
            FAdsUtils.logIfDebug("[Bidding] Interstitial. BidMachineRequest expired")
            deliver(null)
        }
    }

    /**
     * Загружает BidMachine-ставку на межстраничную рекламу.
     */
    fun loadInterstitialAd(context: Context, interstitialCallback: ValueAction<InterstitialRequest>?) {
        this.interstitialCallback = interstitialCallback
        try {
            if (this.featureProvider?.isBlocked(AdsFeature.IS_BID_MACHINE_INTERSTITIAL_ENABLE) == true) {
                val interstitial: InterstitialRequest = InterstitialRequest.Builder().setListener(InterstitialListener2()).build()
                interstitial.request(context)
            } else {
                FAdsUtils.logIfDebug("[Bidding] Interstitial. BidMachine is not enabled.")
                interstitialCallback?.invoke(null)
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("[Bidding] Interstitial. Error BidMachine loadInterAd: NoClassDefFoundError")
            interstitialCallback?.invoke(null)
        } catch (throwable: Exception) {
            // Both catch branches report null to the same callback, since the field was assigned
            // before the try.
            this.interstitialCallback?.invoke(null)
        }
    }
}
