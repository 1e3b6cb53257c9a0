/*
 * Lazily creates one shared task executor, adapter configuration manager and initialization use
 * case, and caches each in this object so later calls return the same instances. The use case is
 * built from the cached manager and executor, so the executor is set up first. clearData drops all
 * three, and the next request rebuilds them.
 */
package com.almedex.fadskit.sdk.common.injection

import android.app.Activity
import com.almedex.fadskit.sdk.baseadapters.FadsAdaptersConfigurationManager
import com.almedex.fadskit.sdk.common.TaskExecutor
import com.almedex.fadskit.sdk.common.TaskExecutorImpl
import com.almedex.fadskit.sdk.initialization.FadsInitializationSDKUseCase
import com.almedex.fadskit.sdk.initialization.IFadsInitializationSDKUseCase
import com.almedex.fadskit.sdk.logs.LogManager
import java.lang.ref.WeakReference

object FadsCommonFactory {

    private var fadsInitializationSDKUseCase: IFadsInitializationSDKUseCase? = null
    private var taskExecutor: TaskExecutor? = null
    private var fadsAdapterConfigurationManager: FadsAdaptersConfigurationManager? = null

    /**
     * After this, a call that passes a different activity builds a new executor bound to that
     * activity.
     */
    fun clearData() {
        taskExecutor = null
        fadsAdapterConfigurationManager = null
        fadsInitializationSDKUseCase = null
    }

    /**
     * The activity is used only when no executor is cached yet. After that, every call returns the
     * first use case.
     */
    fun fadsInitializationSDKUseCase(activity: WeakReference<Activity>): IFadsInitializationSDKUseCase {
        initializeTaskExecutor(activity)
        if (fadsAdapterConfigurationManager == null) {
            fadsAdapterConfigurationManager = FadsAdaptersConfigurationManager()
        }
        if (fadsInitializationSDKUseCase == null) {
            fadsInitializationSDKUseCase = FadsInitializationSDKUseCase(
                fadsAdapterConfigurationManager as FadsAdaptersConfigurationManager,
                taskExecutor as TaskExecutor
            )
        }
        return fadsInitializationSDKUseCase as IFadsInitializationSDKUseCase
    }

    fun initializeTaskExecutor(activity: WeakReference<Activity>): TaskExecutor {
        try {
            if (taskExecutor == null) {
                taskExecutor =
                    TaskExecutorImpl(activity)
                LogManager.log("initializeTaskExecutor ok ")
            }
        } catch (exception: Exception) {
            LogManager.log("initializeTaskExecutor error: ${exception.localizedMessage}")
        }
        return taskExecutor as TaskExecutor
    }

}
