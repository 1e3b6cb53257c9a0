/*
 * Builds the SDK's ad use cases by hand from a few dependencies: an activity held weakly, a task
 * executor, analytics, a date-time manager and the storage repository. Each public waterflow
 * (interstitial, banner, rewarded) is a lazy property. On first access it pulls in its own bidding
 * use case, a fresh base waterflow and timer, a max-price finder over the repository, and the
 * shared line-item params factory. The three bidding use cases share one bidding repository and
 * its cache, but each builds its own Amazon, Facebook and Prebid bidders. Nothing is created until
 * a property is read, so only the ad formats actually used are built.
 */
package com.almedex.fadskit.sdk.injection

import android.app.Activity
import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.analytics.UserSessionUseCase
import com.almedex.fadskit.sdk.bidding.AmazonBiddingUseCase
import com.almedex.fadskit.sdk.bidding.BiddingKitCache
import com.almedex.fadskit.sdk.bidding.FacebookBiddingUseCase
import com.almedex.fadskit.sdk.bidding.FadsKitBiddingRepository
import com.almedex.fadskit.sdk.bidding.FadsKitBiddingRepositoryIml
import com.almedex.fadskit.sdk.bidding.IBiddingUseCase
import com.almedex.fadskit.sdk.bidding.ImplBaseBiddingUseCase
import com.almedex.fadskit.sdk.bidding.ImplBiddingBannerUseCase
import com.almedex.fadskit.sdk.bidding.ImplBiddingInterstitialUseCase
import com.almedex.fadskit.sdk.bidding.ImplBiddingRewardedUseCase
import com.almedex.fadskit.sdk.bidding.PrebidBiddingUseCase
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.injection.FadsCommonFactory
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.storage.FadsKitRepository
import com.almedex.fadskit.sdk.waterflows.BannerWaterFlowUseCase
import com.almedex.fadskit.sdk.waterflows.BannerWaterFlowUseCaseImpl
import com.almedex.fadskit.sdk.waterflows.BaseWaterFlowUseCase
import com.almedex.fadskit.sdk.waterflows.InterstitialWaterFlow
import com.almedex.fadskit.sdk.waterflows.InterstitialWaterFlowImpl
import com.almedex.fadskit.sdk.waterflows.LocalParamsFactoryForLineItem
import com.almedex.fadskit.sdk.waterflows.RewardedWaterFlow
import com.almedex.fadskit.sdk.waterflows.RewardedWaterFlowImpl
import com.almedex.fadskit.sdk.waterflows.TimersManagerWaterFlowUseCase
import com.almedex.fadskit.sdk.waterflows.WaterFlowManagerStateImpl
import com.almedex.fadskit.sdk.waterflows.maxnetworks.FindModelWithMaxPriceBannerUseCaseImpl
import com.almedex.fadskit.sdk.waterflows.maxnetworks.FindModelWithMaxPriceInterUseCaseImpl
import com.almedex.fadskit.sdk.waterflows.maxnetworks.FindModelWithMaxPriceRewardUseCaseImpl
import java.lang.ref.WeakReference

/**
 * The activity is kept only as the passed WeakReference and is never dereferenced here, so the
 * module itself does not keep the Activity alive. dateTimeManager is a plain constructor
 * parameter, not a property; the lazy initializers below capture it.
 */
class UseCasesModule(
    private val activity: WeakReference<Activity>,
    private val taskExecutor: TaskExecutor,
    private val analyticsUseCase: IAnalyticsUseCase,
    dateTimeManager: DateTimeManager,
    internal val fadsKitRepository: FadsKitRepository
) {

    /**
     * Built once, on first read. Kotlin's default lazy is synchronized, so concurrent first reads
     * still get one instance. Reading it also builds biddingInterUseCase and
     * localParamsFactoryForLineItem if they do not exist yet.
     */
    val interstitialWaterFlow: InterstitialWaterFlow by lazy {
        InterstitialWaterFlowImpl(
            taskExecutor,
            baseWaterFlowUseCase(),
            analyticsUseCase,
            biddingInterUseCase,
            FindModelWithMaxPriceInterUseCaseImpl(fadsKitRepository),
            fadsKitRepository,
            TimersManagerWaterFlowUseCase(),
            localParamsFactoryForLineItem
        )
    }

    /**
     * The argument order differs from the interstitial constructor: here the base waterflow comes
     * before the task executor. Keep each call matched to its own constructor when editing.
     */
    val bannerWaterFlowUseCase: BannerWaterFlowUseCase by lazy {
        BannerWaterFlowUseCaseImpl(
            baseWaterFlowUseCase(),
            taskExecutor,
            analyticsUseCase,
            biddingBannerUseCase,
            FindModelWithMaxPriceBannerUseCaseImpl(fadsKitRepository),
            fadsKitRepository,
            TimersManagerWaterFlowUseCase(),
            localParamsFactoryForLineItem
        )
    }

    /**
     * Besides the timer inside its base waterflow, it gets its own separate
     * TimersManagerWaterFlowUseCase, as the other two formats do.
     */
    val rewardedWaterFlow: RewardedWaterFlow by lazy {
        RewardedWaterFlowImpl(
            baseWaterFlowUseCase(),
            taskExecutor,
            analyticsUseCase,
            biddingRewardUseCase,
            FindModelWithMaxPriceRewardUseCaseImpl(fadsKitRepository),
            fadsKitRepository,
            TimersManagerWaterFlowUseCase(),
            localParamsFactoryForLineItem

        )
    }

    /**
     * Uses the same repository instance that the waterflows and bidding use cases receive.
     */
    val userSessionUseCase: UserSessionUseCase by lazy {
        UserSessionUseCase(dateTimeManager, fadsKitRepository)
    }

    /**
     * One instance, and so one BiddingKitCache, is handed to all three bidding use cases, so every
     * format works against a single cache.
     */
    private val fadsKitBiddingRepository: FadsKitBiddingRepository by lazy {
        FadsKitBiddingRepositoryIml(BiddingKitCache())
    }

    /**
     * Gets its own ImplBaseBiddingUseCase with fresh Amazon, Facebook and Prebid bidders. The
     * initialization use case is requested from FadsCommonFactory twice, once for this wrapper and
     * once for the base. Only the executor, analytics, storage and bidding repository are shared
     * with the other formats.
     */
    private val biddingBannerUseCase: IBiddingUseCase by lazy {
        ImplBiddingBannerUseCase(
            FadsCommonFactory.fadsInitializationSDKUseCase(activity),
            ImplBaseBiddingUseCase(
                analyticsUseCase,
                AmazonBiddingUseCase(analyticsUseCase, dateTimeManager),
                FacebookBiddingUseCase(analyticsUseCase, dateTimeManager),
                PrebidBiddingUseCase(analyticsUseCase, dateTimeManager),
                FadsCommonFactory.fadsInitializationSDKUseCase(activity),
                dateTimeManager,
                fadsKitRepository
            ),
            taskExecutor,
            fadsKitRepository,
            fadsKitBiddingRepository
        )
    }
    /**
     * Same wiring as the banner bidding use case, but wrapped for interstitials and with its own
     * set of bidders.
     */
    private val biddingInterUseCase: IBiddingUseCase by lazy {
        ImplBiddingInterstitialUseCase(
            FadsCommonFactory.fadsInitializationSDKUseCase(activity),
            ImplBaseBiddingUseCase(
                analyticsUseCase,
                AmazonBiddingUseCase(analyticsUseCase, dateTimeManager),
                FacebookBiddingUseCase(analyticsUseCase, dateTimeManager),
                PrebidBiddingUseCase(analyticsUseCase, dateTimeManager),
                FadsCommonFactory.fadsInitializationSDKUseCase(activity),
                dateTimeManager,
                fadsKitRepository
            ),
            taskExecutor,
            fadsKitRepository,
            fadsKitBiddingRepository
        )
    }
    /**
     * Same wiring again for rewarded ads, with its own bidders; it shares only
     * fadsKitBiddingRepository with the other two.
     */
    private val biddingRewardUseCase: IBiddingUseCase by lazy {
        ImplBiddingRewardedUseCase(
            FadsCommonFactory.fadsInitializationSDKUseCase(activity),
            ImplBaseBiddingUseCase(
                analyticsUseCase,
                AmazonBiddingUseCase(analyticsUseCase, dateTimeManager),
                FacebookBiddingUseCase(analyticsUseCase, dateTimeManager),
                PrebidBiddingUseCase(analyticsUseCase, dateTimeManager),
                FadsCommonFactory.fadsInitializationSDKUseCase(activity),
                dateTimeManager,
                fadsKitRepository
            ),
            taskExecutor,
            fadsKitRepository,
            fadsKitBiddingRepository
        )
    }

    /**
     * A single instance, created on first need, that is passed to all three waterflows.
     */
    private val localParamsFactoryForLineItem: LocalParamsFactoryForLineItem by lazy {
        LocalParamsFactoryForLineItem()
    }

    /**
     * This is a function rather than a lazy property, so each call builds a new base waterflow
     * with its own WaterFlowManagerStateImpl and timer. As a result, the three waterflows never
     * share state. Calling it a second time for the same format would give that format a second,
     * separate state.
     */
    private fun baseWaterFlowUseCase() = BaseWaterFlowUseCase(
        taskExecutor,
        WaterFlowManagerStateImpl(),
        FadsCommonFactory.fadsInitializationSDKUseCase(activity),
        TimersManagerWaterFlowUseCase(),
        analyticsUseCase,
        fadsKitRepository
    )
}
