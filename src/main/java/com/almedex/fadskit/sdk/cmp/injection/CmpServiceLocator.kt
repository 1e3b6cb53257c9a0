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
         * Only the first caller's Activity is used; later arguments are ignored.
         */
        fun instance(context: Activity): CmpServiceLocator {
            synchronized(LOCK) {
                if (instance == null) {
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
