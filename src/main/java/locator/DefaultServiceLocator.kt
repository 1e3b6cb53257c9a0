/*
 * Builds consent dependencies on demand for one context. It holds the given context weakly and its
 * application context strongly, and lazily creates one StoredConsentState backed by
 * ConsentPreferences.
 */
package locator

import android.content.Context
import consent.ConsentCache
import consent.ConsentPreferences
import consent.StoredConsentState
import java.lang.ref.WeakReference
import sdk.ConsentState

internal class DefaultServiceLocator(activity: Context) : ServiceLocator {

    private val cache: ConsentCache by lazy { ConsentCache() }

    /**
     * The weak reference keeps the locator from holding an activity alive; getContext returns null
     * once that context is collected.
     */
    private val contextRef = WeakReference(activity)

    private val appContext: Context = activity.applicationContext

    private val storedConsentState: ConsentState by lazy {
        val adsfor = ConsentPreferences(appContext)
        StoredConsentState(cache = cache, storage = adsfor)
    }

    override fun getContext(): Context? = contextRef.get()

    override fun getConsentState(): ConsentState = storedConsentState
}
