/*
 * ViewModel that decides whether consent must be loaded and hands the work to use cases and lambda
 * classes. showConsentIfNeeded checks the stored status and the cached dialog content, and either
 * launches a coroutine that loads consent or reports success at once. Loading the form and
 * registering consent are suspend functions that delegate to ShowConsentLambda and
 * RegisterConsentLambda. Those classes receive this ViewModel and so reach its public repository
 * and use cases.
 */
package unnamed

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalmelio.xcmp.data.common.remote.dto.FormError

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch

class ConsentViewModel(
    val stateUseCase: ConsentStateUseCase,
    val stateLocalRepository: LocalRepository,
    private val stateRequestUseCase: StateRequestUseCase,
    val getRegistrationConsentRequestUseCase: RegistrationConsentRequestUseCase,
    val resetUseCase: ConsentAction,
    val dispatcher: CoroutineDispatcher,
) : ViewModel() {
    fun showConsentIfNeeded(context: Context, successListener: () -> Unit, failureListener: (FormError) -> Unit) {
        // A load happens unless the status is 2 and dialog content is cached. For example, status
        // 2 with null content still loads, while status 2 with content calls successListener
        // straight away.
        if (stateLocalRepository.consentStatus() != 2 || stateLocalRepository.getDialogUri() == null) {
            val request = stateRequestUseCase.invoke()
            // The request is built on the calling thread; loadConsent then runs in viewModelScope
            // on the injected dispatcher and is cancelled when the ViewModel is cleared.
            viewModelScope.launch(dispatcher) {
                stateUseCase.loadConsent(
                    request = request,
                    context = context,
                    onSuccess = successListener,
                    onError = failureListener,
                )
            }
        } else {
            successListener()
        }
    }

    /**
     * Fetches the dialog's HTML from the URL the last state request gave.
     */
    suspend fun loadConsentForm(context: Context, successListener: () -> Unit, failureListener: (FormError) -> Unit) =
        ShowConsentLambda(this, context, successListener, failureListener).invoke()

    /**
     * Passes this ViewModel and every argument to RegisterConsentLambda; acString, cvString and
     * abTest may be null.
     */
    suspend fun registerConsent(
        consentId: String, tcString: String, acString: String?, cvString: String?, abTest: AbTestInfo?, context: Context
    ) = RegisterConsentLambda(this, consentId, tcString, acString, cvString, abTest, context).invoke()
}
