package provider

import android.content.Context
import consent.ConsentChecker

/**
 * Entry point to request a consent source tied to an Android context.
 */
interface ConsentProvider {

    fun getConsentSource(): ConsentChecker

    companion object {
        val locator: Locator = Locator.shared
    }

    /**
     * Location service for the ConsentProvider singleton.
     */
    class Locator private constructor() {

        companion object {
            val shared = Locator()
            private val lock = Any()
            private var instance: ConsentProvider? = null
        }

        /** Retrieve or create the ConsentProvider instance. */
        fun getInstance(context: Context): ConsentProvider = synchronized(lock) {
            // Only the first call's context is used; later calls return the existing provider
            // whatever context they pass.
            instance ?: DefaultConsentProvider(context).also { instance = it }
        }

        /** Clears the stored instance. */
        fun reset() {
            // After this, the next getInstance call builds a new provider from its own context.
            instance = null
        }
    }
}
