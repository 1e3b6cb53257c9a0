/*
 * Process-wide single ServiceLocator guarded by one lock. getInstance creates a
 * DefaultServiceLocator on its first call, and clear makes the next call create another.
 */
package locator

import android.content.Context
import sdk.ConsentState

internal interface ServiceLocator {

    fun getContext(): Context?
    fun getConsentState(): ConsentState

    companion object {
        private var cachedInstance: ServiceLocator? = null

        private val lock = Any()

        /**
         * Drops the cached locator, so the next getInstance builds a fresh one (an engine's
         * teardown).
         */
        fun clear() {
            synchronized(lock) {
                cachedInstance = null
            }
        }

        /**
         * The context passed on the first call after creation or clear is the one kept; contexts
         * passed later are ignored until clear runs.
         */
        fun getInstance(context: Context): ServiceLocator {
            val locator: ServiceLocator
            synchronized(lock) {
                if (cachedInstance == null) {
                    cachedInstance = DefaultServiceLocator(context)
                }
                // The instance is read into a local inside the lock, so a concurrent clear cannot
                // make the returned value null.
                locator = cachedInstance!!
            }
            return locator
        }
    }
}
