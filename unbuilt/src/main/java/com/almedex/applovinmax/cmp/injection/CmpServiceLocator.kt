/*
 * Holds one shared locator: instance builds a CmpDependencyFactory under LOCK on first call,
 * serviceLocator only reads it, and swap clears it so the next instance call builds anew.
 */
package com.almedex.applovinmax.cmp.injection

import android.content.Context
import com.almedex.applovinmax.cmp.ICmpManagerRepository

interface CmpServiceLocator {

    fun getActivity(): Context?
    fun cmpManagerRepository(): ICmpManagerRepository

    companion object {

        private val LOCK = Any()
        private var instance: CmpServiceLocator? = null
        val serviceLocator: CmpServiceLocator?
            get() = instance


        /**
         * Later calls ignore their context and return the existing locator.
         */
        fun instance(context: Context): CmpServiceLocator {
            synchronized(LOCK) {
                if (instance == null) {
                    instance = CmpDependencyFactory(context)
                }
                return instance!!
            }
        }

        fun swap() {
            instance = null
        }
    }
}
