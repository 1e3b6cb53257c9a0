/*
 * Builds the CMP object graph for one activity and serves it through the service locator
 * interface. The activity is held only weakly, while the application context is captured once for
 * storage. The task executor starts at construction; the cache, repository and use-case module are
 * created lazily on first use and reused afterwards.
 */
package com.almedex.fadskit.sdk.cmp.injection

import android.app.Activity
import android.content.Context

import com.almedex.fadskit.sdk.cmp.ICmpManagerRepository
import com.almedex.fadskit.sdk.cmp.data.CmpCacheManager
import com.almedex.fadskit.sdk.cmp.data.CmpManagerRepository
import com.almedex.fadskit.sdk.cmp.data.CmpStorage
import com.almedex.fadskit.sdk.common.injection.FadsCommonFactory

import java.lang.ref.WeakReference

internal class CmpDependencyFactory(activity: Activity) : CmpServiceLocator {
    private val activityWeak = WeakReference(activity)

    /**
     * Becomes null once the activity has been garbage-collected, so callers must handle a missing
     * activity.
     */
    override val activity: Activity? get() = activityWeak.get()

    private val appContext: Context = activity.applicationContext

    private val cmpUseCasesModule by lazy {
        CmpUseCasesModule(
            fadsInitializationSDKUseCase = FadsCommonFactory.fadsInitializationSDKUseCase(activityWeak),
            repository = cmpManagerRepository
        )
    }

    override fun useCasesModule() = cmpUseCasesModule

    private val cache by lazy {
        CmpCacheManager()
    }

    private val cmpManagerRepository: ICmpManagerRepository by lazy {
        CmpManagerRepository(
            cache = cache,
            storage = CmpStorage(appContext)
        )
    }

    init {
        FadsCommonFactory.initializeTaskExecutor(activityWeak)
    }
}
