package unnamed

/**
 * The consent flow's state: dialog content, the URL it came from (the base of its links),
 * language, A/B test info and status.
 */
interface LocalRepository {
    fun reset()
    fun setDialogUri(uri: String)
    fun getConsentState(): AbTestInfo?
    fun consentStatus(): Int
    fun extendedConsentStatus(): Int
    fun setConsentStatus(status: Int)
    fun getConsentString(): String?
    fun getDialogUri(): String?
    fun setPendingUri(uri: String?)
    fun getPendingUri(): String?
    fun setConsentState(abTestInfo: AbTestInfo?)
    fun setConsentString(dialogUri: String?)
}
