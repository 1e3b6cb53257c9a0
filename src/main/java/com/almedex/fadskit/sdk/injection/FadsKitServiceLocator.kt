/*
 * Defines the single access point through which SDK components obtain shared services,
 * repositories, use cases and modules, and keeps one process-wide implementation in a companion
 * object. instance builds it from the first activity passed in and returns that same object on
 * later calls, even with another activity. swap clears it so the next instance call builds a fresh
 * one, and serviceLocator reads it without creating anything.
 */
package com.almedex.fadskit.sdk.injection

import android.app.Activity
import android.app.Application

import com.almedex.fadskit.sdk.analytics.AnalyticsRepository
import com.almedex.fadskit.sdk.analytics.IAnalyticsUseCase
import com.almedex.fadskit.sdk.api.FAdsKitListener
import com.almedex.fadskit.sdk.banner.BannerPreCacheManager
import com.almedex.fadskit.sdk.common.FadsUIManager
import com.almedex.fadskit.sdk.common.LifeCycleManager
import com.almedex.fadskit.sdk.common.ObservableManager
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.system.DateTimeManager
import com.almedex.fadskit.sdk.config.IFadsKitConfigRepository
import com.almedex.fadskit.sdk.config.IRequestConfigUseCase
import com.almedex.fadskit.sdk.network.NetworkManager
import com.almedex.fadskit.sdk.storage.FadsKitCache
import com.almedex.fadskit.sdk.storage.FadsKitRepository
import com.almedex.fadskit.sdk.storage.SystemStorage

interface FadsKitServiceLocator {

    fun taskExecutor(): TaskExecutor
    fun dateTimeManager(): DateTimeManager
    fun cache(): FadsKitCache
    fun systemStorage(): SystemStorage
    fun fadsKitConfigRepository(): IFadsKitConfigRepository
    fun fAdsKitSetDelegate(): FAdsKitListener?
    fun fAdsKitSetDelegate(fAdsKitListener: FAdsKitListener?)
    fun fadsKitRepository(): FadsKitRepository
    fun bannerPreCacheManager(): BannerPreCacheManager
    fun networkManager(): NetworkManager
    fun initLifeCycleManager(lifeCycleManager: LifeCycleManager)
    fun lifeCycleManager(): LifeCycleManager?
    fun deviceModule(): DeviceModule
    fun fadsUIManager(): FadsUIManager
    fun getActivity(): Activity?
    fun analyticsRepository(): AnalyticsRepository
    fun analyticsUseCase(): IAnalyticsUseCase
    fun observableManager(): ObservableManager
    fun mappersModule(): MappersModule
    fun requestConfigUseCase(): IRequestConfigUseCase
    fun useCasesModule(): UseCasesModule

    companion object {
        /**
         * Volatile lets serviceLocator, which reads without the lock, see values written by
         * instance or swap.
         */
        @Volatile
        private var INSTANCE: FadsKitServiceLocator? = null

        fun instance(context: Activity): FadsKitServiceLocator {
            // The lock makes the null check and creation one step, so concurrent callers cannot
            // each build an instance.
            synchronized(this) {
                if (INSTANCE == null) {
                    // Throws ClassCastException if the activity's application context is not an
                    // Application.
                    val applicationContext = context.applicationContext as Application
                    INSTANCE = DependenciesFactory(context, applicationContext)
                }
                return INSTANCE!!
            }
        }

        fun swap() {
            INSTANCE = null
        }

        /**
         * Null before the first instance call and after swap.
         */
        val serviceLocator: FadsKitServiceLocator?
            get() = INSTANCE
    }
}
