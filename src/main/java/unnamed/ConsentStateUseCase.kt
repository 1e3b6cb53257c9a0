/*
 * Suspend steps of the consent flow; start and loadConsent answer through onSuccess or onError
 * with a FormError, while registerConsent answers nothing.
 */
package unnamed

import android.content.Context
import com.dalmelio.xcmp.data.common.remote.dto.FormError

interface ConsentStateUseCase {
    suspend fun start(onSuccess: () -> Unit, onError: (FormError) -> Unit)
    suspend fun registerConsent(url: String, request: RegistrationConsentRequest, context: Context)
    suspend fun loadConsent(request: StateRequest, context: Context, onSuccess: () -> Unit, onError: (FormError) -> Unit)
}
