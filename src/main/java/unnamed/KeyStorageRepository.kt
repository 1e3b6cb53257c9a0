package unnamed

/**
 * The consent keys in the app's default preferences, where other SDKs read them.
 */
interface KeyStorageRepository {
    fun getTcString(): String?
    fun getConsentId(): String?
    fun saveKeys(setKeys: Set<String>)
    fun saveMap(list: Map<String, Any>)
    fun getCustomVendorConsent(): String?
    fun getAddtlConsent(): String?
}
