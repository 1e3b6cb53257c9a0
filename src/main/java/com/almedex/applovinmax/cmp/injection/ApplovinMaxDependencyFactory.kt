/*
 * Creates the CMP repository once and returns that same instance on every call. The passed context
 * is held only weakly, while its application context is held strongly for storage.
 */
package com.almedex.applovinmax.cmp.injection

import android.content.Context
import com.almedex.applovinmax.cmp.ICmpManagerRepository
import com.almedex.applovinmax.cmp.data.CmpCacheManager
import com.almedex.applovinmax.cmp.data.CmpManagerRepository
import com.almedex.applovinmax.cmp.data.CmpStorage
import java.lang.ref.WeakReference

internal class ApplovinMaxDependencyFactory(activity: Context) : FAdsApplovinMaxServiceLocator {
    override val activity: Context?
        get() = activityWeak.get()
    /**
     * Lazy, so it reads cache and appContext, which are declared below, only after construction
     * has set them.
     */
    private val cmpManagerRepository: ICmpManagerRepository by lazy {
        CmpManagerRepository(
            cache = cache,
            storage = CmpStorage(appContext)
        )
    }

    private val activityWeak = WeakReference(activity)
    private val appContext: Context = activity.applicationContext
    private val cache: CmpCacheManager by lazy { CmpCacheManager() }

    override fun cmpManagerRepository(): ICmpManagerRepository = cmpManagerRepository
}
