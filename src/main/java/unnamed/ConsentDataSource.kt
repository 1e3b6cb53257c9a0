package unnamed

import android.content.Context
import kotlinx.coroutines.flow.Flow

/**
 * The xCMP server: the session state, the consent registration and the dialog's HTML.
 */
interface ConsentDataSource {
    fun observeUser(userId: String): Flow<String>
    fun observeState(params: StateRequest, context: Context): Flow<ApiResult<StateEntity, *>>
    fun observeConsent(consentType: String, update: RegistrationConsentRequest, context: Context): Flow<ApiResult<*, *>>
    fun fetchConsentUrl(url: String): Flow<ApiResult<*, *>>
}
