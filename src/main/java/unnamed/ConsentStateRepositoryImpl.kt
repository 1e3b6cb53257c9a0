/*
 * Keeps consent session values in memory and passes the numeric consent status through to
 * InternalKeyStorageRepository. Only the status goes through that storage; the four fields last
 * only as long as this instance.
 */
package unnamed

class ConsentStateRepositoryImpl(private val internalKeyStorageRepository: InternalKeyStorageRepository) : LocalRepository {

    /**
     * Holds the AbTestInfo, written by setConsentState and read by getConsentState.
     */
    private var dialogUri: AbTestInfo? = null
    private var consentString: String? = null
    /**
     * Holds the dialog content string, written by setDialogUri and read by getDialogUri.
     */
    private var consentState: String? = null
    private var pendingUri: String? = null

    /**
     * Clears the AbTestInfo, the pending URI and the dialog content, but leaves consentString as
     * it is.
     */
    override fun reset() {
        this.dialogUri = null
        this.pendingUri = null
        this.consentState = null
    }

    override fun setDialogUri(uri: String) {
        this.consentState = uri
    }

    override fun getConsentState(): AbTestInfo? {
        return dialogUri
    }

    /**
     * The status methods read and write through internal storage, so reset does not affect them.
     */
    override fun consentStatus(): Int {
        return internalKeyStorageRepository.consentStatus()
    }

    override fun extendedConsentStatus(): Int {
        return internalKeyStorageRepository.extendedConsentStatus()
    }

    override fun setConsentStatus(status: Int) {
        internalKeyStorageRepository.setConsentStatus(status)
    }

    override fun getConsentString(): String? {
        return consentString
    }

    override fun getDialogUri(): String? {
        return consentState
    }

    override fun setPendingUri(uri: String?) {
        pendingUri = uri
    }

    override fun getPendingUri(): String? {
        return pendingUri
    }

    override fun setConsentState(abTestInfo: AbTestInfo?) {
        this.dialogUri = abTestInfo
    }

    override fun setConsentString(dialogUri: String?) {
        this.consentString = dialogUri
    }
}
