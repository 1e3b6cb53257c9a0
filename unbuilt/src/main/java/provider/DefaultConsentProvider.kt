/*
 * Builds one consent checker per provider on first request, combining a cache with a
 * preferences-backed store opened on the application context.
 */
package provider

import android.content.Context
import consent.ConsentChecker
import storage.ConsentCache
import storage.ConsentStorage
import storage.PreferencesConsentStorage
import storage.StoredConsentChecker
import java.lang.ref.WeakReference

/**
 * Provides a consent checker backed by multiple preference stores.
 */
class DefaultConsentProvider(activity: Context) : ConsentProvider {

    private val cacheLazy = lazy { createCache() }
    private val contextRef = WeakReference(activity)
    /**
     * The application context is read here in the constructor, and only checker creation waits;
     * the default lazy is synchronized, so concurrent first calls build one checker.
     */
    private val providerLazy = activity.applicationContext.let { appContext -> lazy { createChecker(this, appContext) } }

    private val cache: ConsentCache
        get() = cacheLazy.value

    private val checker: ConsentChecker
        get() = providerLazy.value

    override fun getConsentSource(): ConsentChecker = checker

    companion object {
        private fun createCache(): ConsentCache = ConsentCache()

        private fun createChecker(provider: DefaultConsentProvider, context: Context): ConsentChecker {
            // Forces the cache lazy, so the cache and the checker are both created on the first
            // getConsentSource call.
            val cacheRef = provider.cache
            val sourceContext = context.applicationContext
            val prefsStore: ConsentStorage = PreferencesConsentStorage(sourceContext)

            return StoredConsentChecker(cacheRef, prefsStore)
        }
    }
}
