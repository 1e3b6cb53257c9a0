/*
 * Keeps one shared locator: instance(context) creates the factory under a lock only when none
 * exists, serviceLocator just reads it, and swap clears it so that a later instance call builds a
 * fresh one.
 */
package com.almedex.applovinmax.cmp.injection

import android.content.Context
import com.almedex.applovinmax.cmp.ICmpManagerRepository

internal interface FAdsApplovinMaxServiceLocator {
    val activity: Context?
    fun cmpManagerRepository(): ICmpManagerRepository

    companion object {
        private var instance: FAdsApplovinMaxServiceLocator? = null
        private val LOCK = Any()
        val serviceLocator: FAdsApplovinMaxServiceLocator?
            get() = instance

        fun swap() {
            instance = null
        }

        /**
         * When a locator already exists, the context argument is ignored.
         */
        fun instance(context: Context) = synchronized(LOCK) {
            instance ?: ApplovinMaxDependencyFactory(context).also {
                instance = it
            }
        }
    }
}
