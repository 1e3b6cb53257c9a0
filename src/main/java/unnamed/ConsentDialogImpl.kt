/*
 * Loads and shows a web-view consent form, reporting results through caller callbacks. load turns
 * the request away when no form is available or the consent status is 1. Otherwise it installs a
 * ConsentViewCallback that routes web-view events to the storage repositories, router and view
 * model, then asks RenderTimeoutController to render with a success path and a timeout path. show
 * registers an ActivityDestroyListener, then lazily creates and shows a unnamed.ConsentDialog
 * around the same web view. The dismiss listener is stored by show, so onDismissed and activity
 * destruction reach the caller only after show has run.
 */
package unnamed

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import com.dalmelio.xcmp.domain.ConsentInformation
import com.dalmelio.xcmp.presentation.dialog.ConsentDialog
import kotlinx.coroutines.launch

class ConsentDialogImpl(
    private val stateViewModel: ConsentViewModel,
    private val keyStorageRepository: KeyStorageRepository,
    private val internalKeyStorageRepository: InternalKeyStorageRepository,
    private val router: Router,
    private val webViewXClient: ConsentWebView,
    private val consentInformation: ConsentInformation,
    private val webViewRenderContentUseCase: RenderTimeoutController
) : ConsentDialog {

    /**
     * Set by show and null until then, so dismiss or destroy events that arrive earlier reach no
     * caller.
     */
    private var onDismissedListener: ((FormError?) -> Unit)? = null
    /**
     * Tracks the activity passed to show; it is replaced on each show and unregistered on
     * dismissal or when the form is unavailable.
     */
    private var webViewClientHolder: ActivityDestroyListener? = null
    private var dialog: unnamed.ConsentDialog? = null

    private fun onActivityDestroyed() {
        onDismissedListener?.invoke(FormError(3, "Activity destroyed"))
    }

    private fun onRenderSuccess(
        successLoadSuccessListener: (ConsentDialog) -> Unit
    ) {
        Logger.log("Success rendering of the dialog view")
        successLoadSuccessListener(this)
    }

    private fun onTimeout(failLoadFailureListener: (FormError) -> Unit) {
        failLoadFailureListener(FormError(4, "Web view timed out."))
    }

    private fun createDialog(activity: Activity) {
        dialog = unnamed.ConsentDialog(webViewXClient, activity)
    }

    /**
     * Creates the dialog once and reuses it. A failed attempt leaves it null, so the next call
     * tries again and callers must handle a null result.
     */
    private fun getDialog(activity: Activity): unnamed.ConsentDialog? {
        if (dialog == null) {
            // Dialog creation failures are only logged.
            try {
                createDialog(activity)
            } catch (e: Exception) {
                Logger.log("trySafety error: ${e.localizedMessage}")
            } catch (e: NoSuchMethodError) {
                Logger.log("trySafety error: ${e.localizedMessage}")
            } catch (e: NoSuchFieldError) {
                Logger.log("trySafety error: ${e.localizedMessage}")
            } catch (e: NoClassDefFoundError) {
                Logger.log("trySafety error: ${e.localizedMessage}")
            }
        }
        return dialog
    }

    /**
     * Any Throwable thrown during setup goes to failLoadFailureListener with code 1. Later
     * failures arrive asynchronously through onError or the timeout.
     */
    fun load(
        activity: Activity,
        successLoadSuccessListener: (ConsentDialog) -> Unit,
        failLoadFailureListener: (FormError) -> Unit
    ) {
        try {
            // Check if a form can be built or not.
            if (!consentInformation.isConsentFormAvailable() || consentInformation.consentStatus() == 1) {
                failLoadFailureListener(FormError(3, "No available form can be built"))
                return
            }

            // Creating a callback to receive the response from the webView.
            webViewXClient.setViewCallback(object : ConsentViewCallback {
                override fun onPageLoaded() {
                    webViewRenderContentUseCase.clearPending()
                }

                override fun openUrl(url: String) {
                    router.openUrl(url)
                }

                override fun onRemoveKeys(stringSet: Set<String>) {
                    internalKeyStorageRepository.saveInternalWrittenValues(stringSet)
                }

                override fun onSaveKeys(stringSet: Set<String>) {
                    internalKeyStorageRepository.saveWrittenValues(stringSet)
                }

                override fun onSaveMap(list: Map<String, Any>) {
                    internalKeyStorageRepository.saveAll(list)
                }

                override fun onError(error: String, isTechError: Boolean?) {
                    // The pending render is cancelled first. isTechError true maps to code 5;
                    // false or null maps to code 1.
                    webViewRenderContentUseCase.cancel()
                    failLoadFailureListener(
                        if (isTechError == true)
                            FormError(5, error)
                        else
                            FormError(1, error)
                    )
                }

                override fun onConsentRegistered(list: Map<String, Any>) {
                    // Every received key is saved before registration is attempted, so the values
                    // are stored even when registration is skipped.
                    keyStorageRepository.saveMap(list)

                    // Register the received consent in the background
                    val abTest = stateViewModel.stateLocalRepository.getConsentState()
                    val consentId = list["IABTCF_ConsentId"] as? String
                    val tcString = list["IABTCF_TCString"] as? String
                    val acString = list["IABTCF_AddtlConsent"] as? String
                    val cvString = list["XCMP_CustomVendorConsent"] as? String
                    // Registration needs both consentId and tcString as strings. If either is
                    // missing or not a string, registration is skipped and only a log line is
                    // written; acString and cvString may be null.
                    if (consentId != null && tcString != null)
                        // Runs on the view model's scope and dispatcher, not on anything owned by
                        // this dialog.
                        stateViewModel.viewModelScope.launch(stateViewModel.dispatcher) {
                            stateViewModel.registerConsent(
                                consentId,
                                tcString,
                                acString,
                                cvString,
                                abTest,
                                activity
                            )
                        }
                    else
                        Logger.log("Consent registration error: consentId/tcString is null")

                }

                override fun onDismissed(error: FormError?) {
                    // Only a null error sets consent status 3; when there is an error, the status
                    // is left as it is.
                    if (error == null)
                        internalKeyStorageRepository.setConsentStatus(3)
                    // getDialog may create the dialog here just to dismiss it. Then, in order, the
                    // destroy listener is dropped, the caller is notified and the web view is
                    // destroyed.
                    getDialog(activity)?.dismiss()
                    webViewClientHolder?.let {
                        it.unregister(activity)
                    }
                    onDismissedListener?.invoke(error)
                    webViewXClient.destroy()
                }
            })

            // Prepare and render the web view page if it is okay to show the dialog.
            webViewRenderContentUseCase.render(
                consentWebView = webViewXClient,
                onRendered = {
                    onRenderSuccess(
                        successLoadSuccessListener,
                    )
                },
                onTimeout = {
                    onTimeout(failLoadFailureListener)
                }
            )

        } catch (ex: Throwable) {
            // A null exception message becomes the text "null" through toString.
            failLoadFailureListener(
                FormError(1, ex.message.toString())
            )
        }
    }

    /**
     * Drops any earlier listener before registering a new one keyed by the activity's canonical
     * class name, or "" when there is none, so at most one listener is held.
     */
    private fun registerActivity(activity: Activity) {
        webViewClientHolder?.let {
            it.unregister(activity)
        }
        webViewClientHolder = ActivityDestroyListener(
            activity::class.java.canonicalName ?: ""
        ) { onActivityDestroyed() }
        webViewClientHolder?.let {
            it.register(activity)
        }
    }

    override fun show(activity: Activity, onConsentDialogDismissedListener: ((FormError?) -> Unit)) {
        onDismissedListener = onConsentDialogDismissedListener
        // Registration happens before the availability check; the early return unregisters the
        // destroy listener again.
        registerActivity(activity)
        if (!consentInformation.isConsentFormAvailable()) {
            webViewClientHolder?.unregister(activity)
            onConsentDialogDismissedListener.invoke(FormError(3, "Consent form is not available"))
            return
        }
        // If dialog creation failed, nothing is shown and the caller's listener is not called
        // here.
        getDialog(activity)?.show()
        Logger.log("Trying to show the dialog view")
    }
}
