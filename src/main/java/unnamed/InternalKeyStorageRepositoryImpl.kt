/*
 * Stores the consent status and the sets of keys written by the SDK in a SharedPreferencesStore.
 * The status is also held in an AtomicInteger, where 0 means "not cached", so a 0 always falls
 * through to storage. clearWrittenValues and setConsentStatus keep the cache and storage in step.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger

class InternalKeyStorageRepositoryImpl(
    private val privateSharedPref: SharedPreferencesStore
) : InternalKeyStorageRepository {

    /**
     * Only setConsentStatus fills this. Values read from storage are not cached, so each read
     * repeats until a status is set.
     */
    private val cachedConsentStatus: AtomicInteger = AtomicInteger(0)

    /**
     * Know that which data is saved by our SDK
     *
     *
     */
    override fun getWrittenValues(): Set<String>? =
        privateSharedPref.getStringSet(WRITTEN_VALUES_KEY)

    /** Prepare to clear all data written by SDK previously **/
    override fun clearWrittenValues() {
        // Always removes consent_status together with every key listed under
        // written_values_internal.
        val set = mutableSetOf(CONSENT_STATUS)
        privateSharedPref.getStringSet(WRITTEN_VALUES_INTERNAL_KEY)
            ?.forEach { set.add(it) }
        // Preparing fields for removing
        privateSharedPref.removeAll(set)
        // Clearing the cache forces the next consentStatus call to read storage, which no longer
        // has the key.
        cachedConsentStatus.set(0)
    }

    override fun consentStatus(): Int {
        return when {
            cachedConsentStatus.get() != 0 -> cachedConsentStatus.get()
            else -> privateSharedPref.getValue(CONSENT_STATUS, Int::class.java, false)
                .let {
                    val value = it as Int
                    // Negative stored values are clamped, for example -1 becomes 0.
                    if (value < 0) 0 else value
                }
        }
    }

    override fun saveWrittenValues(stringSet: Set<String>) {
        privateSharedPref.putStringSet(WRITTEN_VALUES_KEY, stringSet)
    }

    override fun saveAll(list: Map<String, Any>) {
        privateSharedPref.putAll(list)
    }

    override fun extendedConsentStatus(): Int {
        return when (consentStatus()) {
            // Only status 3 is refined by the stored consent type. Example: "reject-all" gives 7,
            // and an unknown type keeps 3. Every other status is returned as is.
            3 -> when (privateSharedPref.getValue(X_CMP_CONSENT_TYPE, String::class.java, false) as String) {
                CONSENT_TYPE_CHOICES -> 5
                CONSENT_TYPE_ALL -> 6
                CONSENT_TYPE_REJECT -> 7
                else -> 3
            }
            else -> consentStatus()
        }
    }

    override fun setConsentStatus(status: Int) {
        // Caching first means reads see the new status at once. Setting 0 clears the cache, so
        // later reads go to storage.
        cachedConsentStatus.set(status)
        privateSharedPref.putValue(CONSENT_STATUS, status)
    }

    override fun saveInternalWrittenValues(stringSet: Set<String>) {
        privateSharedPref.putStringSet(WRITTEN_VALUES_INTERNAL_KEY, stringSet)
    }

    companion object {
        private const val CONSENT_STATUS = "consent_status"
        private const val WRITTEN_VALUES_KEY = "written_values"
        private const val WRITTEN_VALUES_INTERNAL_KEY = "written_values_internal"

        private const val X_CMP_CONSENT_TYPE = "x_consent_type"
        private const val CONSENT_TYPE_CHOICES = "obtained-choices"
        private const val CONSENT_TYPE_ALL = "obtained-all"
        private const val CONSENT_TYPE_REJECT = "reject-all"
    }
}
