/*
 * Reads and writes consent keys in the app's default preferences through
 * CommonSharedPreferencesStore, with one fixed key name for each getter.
 */
package unnamed

class KeyStorageRepositoryImpl(
    private val commonSharedPref: CommonSharedPreferencesStore
) : KeyStorageRepository {

    /**
     * The getters differ only in key and in the third getValue flag: false here and for the
     * consent id, true for the additional and custom vendor consent.
     */
    override fun getTcString(): String? {
        return commonSharedPref.getValue(
            "IABTCF_TCString",
            String::class.java,
            false
        ) as String?
    }

    override fun getConsentId(): String? {
        return commonSharedPref.getValue(
            "IABTCF_ConsentId",
            String::class.java,
            false
        ) as String?
    }

    /**
     * Removes every given key from the store rather than writing it.
     */
    override fun saveKeys(setKeys: Set<String>) {
        commonSharedPref.removeAll(setKeys)
    }

    /**
     * ConsentDialogImpl passes the consent map it receives here.
     */
    override fun saveMap(list: Map<String, Any>) {
        commonSharedPref.putAll(list)
    }

    override fun getCustomVendorConsent(): String? {
        return commonSharedPref.getValue(
            "XCMP_CustomVendorConsent",
            String::class.java,
            true
        ) as String?
    }

    override fun getAddtlConsent(): String? {
        return commonSharedPref.getValue(
            "IABTCF_AddtlConsent",
            String::class.java,
            true
        ) as String?
    }

}
