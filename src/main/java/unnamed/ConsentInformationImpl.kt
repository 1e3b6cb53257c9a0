/*
 * Implements ConsentInformation by reading consent status and the dialog URI from the view model's
 * local repository, and by handing form and info requests to the view model. Both request methods
 * wrap their work in runCatching. Only failures thrown before the call returns reach the failure
 * listener this way, as FormError code 1 carrying the message.
 */
package unnamed

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.dalmelio.xcmp.data.ConsentRequestParameters
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import com.dalmelio.xcmp.domain.ConsentInformation
import com.dalmelio.xcmp.domain.gcm.GoogleConsentMode
import com.dalmelio.xcmp.domain.region.UserRegion
import kotlinx.coroutines.launch

class ConsentInformationImpl(
    private val stateViewModel: ConsentViewModel,
    private val userIdUseCase: UserIdUseCase,
    private val googleConsentMode: GoogleConsentMode,
    private val userRegion: UserRegion,
) : ConsentInformation {
    /**
     * True only for stored statuses 1 and 3; the repository is read twice.
     */
    override fun isCanRequestAds(): Boolean =
        consentStatus() == 1 || consentStatus() == 3

    override fun isConsentFormAvailable(): Boolean {
            // Both a missing and an empty dialog URI count as unavailable.
            return stateViewModel.stateLocalRepository.getDialogUri()?.isNotEmpty() ?: false
        }

    override fun cmpUserId(): String {
        return userIdUseCase.getUserId()
    }

    override fun consentStatus(): Int {
        return stateViewModel.stateLocalRepository.consentStatus()
    }

    override fun extendedConsentStatus(): Int {
        return stateViewModel.stateLocalRepository.extendedConsentStatus()
    }

    override fun googleConsentMode(): GoogleConsentMode {
        return googleConsentMode
    }

    override fun requestConsentFormContent(
        activity: Activity,
        consentFormContentSuccessListener: () -> Unit,
        consentFormContentFailureListener: (error: FormError) -> Unit,
    ) {
        runCatching {
            val context = activity.applicationContext
            // The form is already known for a required consent; otherwise load it in the background
            if (stateViewModel.stateLocalRepository.consentStatus() == 2 &&
                stateViewModel.stateLocalRepository.getDialogUri() != null
            ) {
                consentFormContentSuccessListener()
            } else {
                // launch returns at once, so exceptions thrown inside the coroutine are not caught
                // by runCatching. The listeners fire whenever loadConsentForm invokes them, on
                // whatever thread it uses.
                stateViewModel.viewModelScope.launch(stateViewModel.dispatcher) {
                    stateViewModel.loadConsentForm(
                        context,
                        consentFormContentSuccessListener,
                        consentFormContentFailureListener
                    )
                }
            }
        }.onFailure {
            // A throwable without a message becomes the text "null" through toString.
            consentFormContentFailureListener(
                FormError(
                    1,
                    it.message.toString()
                )
            )
        }
    }

    override fun requestConsentInfo(
        activity: Activity,
        parameters: ConsentRequestParameters?,
        consentInfoUpdateSuccessListener: () -> Unit,
        consentInfoUpdateFailureListener: (error: FormError) -> Unit,
    ) {
        runCatching {
            // With null parameters, nothing is stored and the request goes straight to
            // showConsentIfNeeded. Otherwise the A/B test info and language are written first.
            parameters?.let {
                stateViewModel.stateLocalRepository.setConsentState(it.abTestInfo)
                stateViewModel.stateLocalRepository.setConsentString(parameters.language)
            }
            // Only the application context is passed on, so the activity itself is not held by
            // this call.
            stateViewModel.showConsentIfNeeded(
                context = activity.applicationContext,
                consentInfoUpdateSuccessListener,
                consentInfoUpdateFailureListener
            )
        }.onFailure {
            consentInfoUpdateFailureListener(
                FormError(
                    1,
                    it.message.toString()
                )
            )
        }
    }

    /**
     * Delegates entirely to the view model's reset use case.
     */
    override fun reset() {
        stateViewModel.resetUseCase.invoke()
    }

    override fun userRegion(): UserRegion {
        return userRegion
    }
}
