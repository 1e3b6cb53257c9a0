package unnamed

/**
 * The SDK's private values: consent status, consent type and the names of the keys it wrote.
 */
interface InternalKeyStorageRepository {
    fun getWrittenValues(): Set<String>?
    fun clearWrittenValues()
    fun consentStatus(): Int
    fun saveWrittenValues(stringSet: Set<String>)
    fun saveAll(list: Map<String, Any>)
    fun extendedConsentStatus(): Int
    fun setConsentStatus(status: Int)
    fun saveInternalWrittenValues(stringSet: Set<String>)
}
