/*
 * Builds a RegistrationConsentRequest from tcString, acString, cvString and A/B test info.
 */
package unnamed

interface RegistrationConsentRequestUseCase {
    fun createRegistrationRequest(
        tcString: String,
        acString: String?,
        cvString: String?,
        abTestInfo: AbTestInfo?
    ): RegistrationConsentRequest
}
