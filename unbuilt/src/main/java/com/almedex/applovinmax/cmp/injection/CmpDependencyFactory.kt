/*
 * Supplies CMP objects on demand: the repository is built once, on first request, from a lazily
 * made cache manager and a storage bound to the application context, while the given context is
 * held weakly for getActivity.
 */
package com.almedex.applovinmax.cmp.injection

import android.content.Context
import com.almedex.applovinmax.cmp.ICmpManagerRepository
import com.almedex.applovinmax.cmp.data.CmpCacheManager
import com.almedex.applovinmax.cmp.data.CmpManagerRepository
import com.almedex.applovinmax.cmp.data.CmpStorage
import java.lang.ref.WeakReference

internal class CmpDependencyFactory(activity: Context) : CmpServiceLocator {

    private val cache by lazy { CmpCacheManager() }

    private val activityWeak = WeakReference(activity)

    private val appContext: Context = activity.applicationContext

    /**
     * Null once that context has been garbage collected.
     */
    override fun getActivity(): Context? = activityWeak.get()

    override fun cmpManagerRepository(): ICmpManagerRepository {
        return cmpManagerRepository
    }

    private val cmpManagerRepository: ICmpManagerRepository
        by lazy {
            CmpManagerRepository(
                cache,
                CmpStorage(appContext)
            )
        }
}
