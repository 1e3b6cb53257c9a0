package com.almedex.fadskit.sdk.cmp.injection

import android.app.Activity

/**
 * CMP service locator. Keeps a single factory instance.
 */
interface CmpServiceLocator {
    companion object {
        private var instance: CmpServiceLocator? = null
        private val LOCK = Any()
        val serviceLocator: CmpServiceLocator?
            get() = instance

        /**
         * The held Activity is used until it is gone or destroyed; later arguments are otherwise ignored.
         */
        fun instance(context: Activity): CmpServiceLocator {
            synchronized(LOCK) {
                val current = instance?.activity
                if (instance == null || current == null || current.isDestroyed) {
                    instance = CmpDependencyFactory(context)
                }
                return instance!!
            }
        }

        /**
         * The next instance call builds a new factory. Until then, serviceLocator returns null.
         */
        fun swap() {
            instance = null
        }
    }

    val activity: Activity?

    fun useCasesModule(): CmpUseCasesModule
}
