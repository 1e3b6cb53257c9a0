/*
 * Builds the SDK's shared objects from one activity and the application, and hands them out
 * through the FadsKitServiceLocator accessors. Each module is a Kotlin lazy property, created on
 * its first read and reused afterwards. The default lazy mode synchronizes, so two threads reading
 * at once still get one instance. Building a module first builds whatever its constructor takes,
 * so one call can start a long chain: fadsUIManager pulls in bannerPreCacheManager,
 * useCasesModule, dataBaseModule, networkManager and deviceModule. The listener and the lifecycle
 * manager are the only values set from outside, and both stay null until set.
 */
package com.almedex.fadskit.sdk.injection

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.almedex.fadskit.sdk.analytics.AnalyticsRepository
import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.api.FAdsKitListener
import com.almedex.fadskit.sdk.banner.BannerPreCacheManager
import com.almedex.fadskit.sdk.common.FadsUIManager
import com.almedex.fadskit.sdk.common.LifeCycleManager
import com.almedex.fadskit.sdk.common.ObservableManager
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.injection.FadsCommonFactory
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.common.system.DateTimeManagerImpl
import com.almedex.fadskit.sdk.common.system.FadsKitConnectionManagerImpl
import com.almedex.fadskit.sdk.common.system.SystemClockWrapperImpl
import com.almedex.fadskit.sdk.config.FadsKitConfigRepository
import com.almedex.fadskit.sdk.config.IFadsKitConfigRepository
import com.almedex.fadskit.sdk.config.IRequestConfigUseCase
import com.almedex.fadskit.sdk.config.RequestConfigUseCase
import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.network.JsonManager
import com.almedex.fadskit.sdk.network.NetworkManager
import com.almedex.fadskit.sdk.network.NetworkManagerImpl
import com.almedex.fadskit.sdk.storage.FadsKitCache
import com.almedex.fadskit.sdk.storage.FadsKitRepository
import com.almedex.fadskit.sdk.storage.FadsKitRepositoryImpl
import com.almedex.fadskit.sdk.storage.SystemStorage
import com.almedex.fadskit.sdk.storage.SystemStorageImpl
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The SDK's service locator: builds each module once, on first use.
 */
internal class DependenciesFactory(activity: Activity, private val application: Application) :
    FadsKitServiceLocator {
    /**
     * Held weakly so the factory does not keep the activity alive.
     */
    private val activityWeak = WeakReference(activity)

    /**
     * Volatile, so a listener set on one thread is seen by the next read on another thread.
     * Passing null through fAdsKitSetDelegate clears it.
     */
    @Volatile
    private var listener: FAdsKitListener? = null

    /**
     * Volatile for the same reason. It is null until initLifeCycleManager runs, so callers of
     * lifeCycleManager() must handle null.
     */
    @Volatile
    private var lifeCycleManager: LifeCycleManager? = null

    /**
     * Gets the weak reference rather than the activity itself.
     */
    private val taskExecutor by lazy { FadsCommonFactory.initializeTaskExecutor(activityWeak) }
    private val dateTimeManager by lazy { DateTimeManagerImpl(Locale.getDefault(), SystemClockWrapperImpl()) }
    private val cache by lazy { FadsKitCache() }
    private val jsonManager by lazy { JsonManager() }
    /**
     * Reading this also builds jsonManager, which it is constructed with.
     */
    private val systemStorage by lazy { SystemStorageImpl(application, jsonManager) }
    private val observableManager by lazy { ObservableManager() }
    /**
     * The also block runs once, when the repository is first built. Until something reads
     * fadsKitRepository, directly or through useCasesModule, this factory leaves
     * LogManager.repository unset.
     */
    private val fadsKitRepository by lazy {
        // LogManager logs through this repository's log switch.
        FadsKitRepositoryImpl(dateTimeManager, systemStorage, cache, observableManager).also {
            LogManager.repository = it
        }
    }
    /**
     * The connection manager is built from the application's ConnectivityManager, not from the
     * activity.
     */
    private val deviceModule by lazy {
        DeviceModule(
            activity, cache, systemStorage, FadsKitConnectionManagerImpl(
                application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            )
        )
    }
    /**
     * Needs deviceModule.deviceManager, so the first network use also builds the device module and
     * its connectivity lookup.
     */
    private val networkManager by lazy { NetworkManagerImpl(deviceModule.deviceManager, jsonManager) }
    private val mappersModule by lazy { MappersModule() }
    /**
     * One instance backs both analyticsRepository() and analyticsUseCase(). Building it first
     * builds taskExecutor, networkManager and deviceModule.
     */
    private val dataBaseModule by lazy {
        DataBaseModule(
            application, taskExecutor, cache, systemStorage, networkManager, dateTimeManager,
            deviceModule.deviceManager
        )
    }
    private val fadsKitConfigRepository by lazy {
        FadsKitConfigRepository(systemStorage, cache, mappersModule, networkManager)
    }
    /**
     * Calls analyticsUseCase() while initializing, so the database module is built before this use
     * case.
     */
    private val requestConfigUseCase by lazy {
        RequestConfigUseCase(fadsKitConfigRepository, taskExecutor, dateTimeManager, analyticsUseCase())
    }
    /**
     * Also reaches analyticsUseCase(), so dataBaseModule is built before useCasesModule.
     */
    private val useCasesModule by lazy {
        UseCasesModule(activityWeak, taskExecutor, analyticsUseCase(), dateTimeManager, fadsKitRepository)
    }
    /**
     * Takes the banner waterfall use case from useCasesModule and the display manager from
     * deviceModule.
     */
    private val bannerPreCacheManager by lazy {
        BannerPreCacheManager(
            activityWeak, taskExecutor, deviceModule.displayManager, useCasesModule.bannerWaterFlowUseCase
        )
    }
    private val fadsUIManager by lazy { FadsUIManager(bannerPreCacheManager) }

    override fun taskExecutor(): TaskExecutor = taskExecutor
    override fun dateTimeManager(): DateTimeManager = dateTimeManager
    override fun cache(): FadsKitCache = cache
    override fun systemStorage(): SystemStorage = systemStorage
    override fun fadsKitConfigRepository(): IFadsKitConfigRepository = fadsKitConfigRepository
    override fun fAdsKitSetDelegate(): FAdsKitListener? = listener
    override fun fAdsKitSetDelegate(fAdsKitListener: FAdsKitListener?) {
        listener = fAdsKitListener
    }
    override fun fadsKitRepository(): FadsKitRepository = fadsKitRepository
    override fun bannerPreCacheManager(): BannerPreCacheManager = bannerPreCacheManager
    override fun networkManager(): NetworkManager = networkManager
    /**
     * Replaces any earlier manager without a check, so the last call wins.
     */
    override fun initLifeCycleManager(lifeCycleManager: LifeCycleManager) {
        this.lifeCycleManager = lifeCycleManager
    }
    override fun lifeCycleManager(): LifeCycleManager? = lifeCycleManager
    override fun deviceModule(): DeviceModule = deviceModule
    override fun fadsUIManager(): FadsUIManager = fadsUIManager
    /**
     * Returns null once the activity has been garbage collected.
     */
    override fun getActivity(): Activity? = activityWeak.get()
    override fun analyticsRepository(): AnalyticsRepository = dataBaseModule.analyticsRepository
    override fun analyticsUseCase(): IAnalyticsUseCase = dataBaseModule.analyticsUseCase
    override fun observableManager(): ObservableManager = observableManager
    override fun mappersModule(): MappersModule = mappersModule
    override fun requestConfigUseCase(): IRequestConfigUseCase = requestConfigUseCase
    override fun useCasesModule(): UseCasesModule = useCasesModule
}
