package unnamed

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalmelio.xcmp.data.common.remote.dto.FormError

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

internal class ConsentViewModel(
    private val stateUseCase: ConsentStateUseCase,
    val stateLocalRepository: LocalRepository,
    private val stateRequestUseCase: StateRequestUseCase,
    private val getRegistrationConsentRequestUseCase: RegistrationConsentRequestUseCase,
    private val resetUseCase: ConsentAction,
    private val dispatcher: CoroutineDispatcher,
) : ViewModel() {
    fun showConsentIfNeeded(context: Context, successListener: () -> Unit, failureListener: (FormError) -> Unit) {
        // The network request is skipped only when the stored status is 2 and dialog content is
        // already held. In that case successListener runs synchronously on the caller's thread.
        if (stateLocalRepository.consentStatus() != 2 || stateLocalRepository.getDialogUri() == null) {
            // The request is built on the calling thread. showConsent then runs on the injected
            // dispatcher inside viewModelScope, so it is cancelled when the view model is cleared.
            val request = stateRequestUseCase.invoke()
            viewModelScope.launch(dispatcher) {
                stateUseCase.showConsent(
                    request = request,
                    context = context,
                    successListener = successListener,
                    failureListener = failureListener,
                )
            }
        } else {
            successListener()
        }
    }
}
