package unnamed

import android.content.Context

/**
 * Builds the request with component.getRegistrationConsentRequestUseCase when invoked. The registration outcome is not
 * returned and invoke yields Unit.
 */
class RegisterConsentLambda(
    private val component: ConsentViewModel,
    private val url: String,
    private val appId: String,
    private val token: String?,
    private val locale: String?,
    private val requestBody: AbTestInfo?,
    private val context: Context
) {
    suspend operator fun invoke() {
        component.stateUseCase.registerConsent(
            url = url,
            request = component.getRegistrationConsentRequestUseCase.createRegistrationRequest(
                tcString = appId,
                acString = token,
                cvString = locale,
                abTestInfo = requestBody
            ),
            context = context
        )
    }
}
