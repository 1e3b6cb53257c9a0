/*
 * Gives apps one entry object for consent. Every public call except setStore first makes sure a
 * shared LibraryComponent exists in LibraryComponentHolder, building it from the activity of
 * whichever call comes first, and later calls reuse it. consentInfo and requestConsentInfo hand
 * their work to the ConsentInformation that the component provides, while loadConsentForm
 * assembles a fresh ConsentDialogImpl on each call and starts its load. showPreferenceCenter
 * chains these steps through callbacks (request consent info, fetch form content, load the form,
 * show it) or goes straight to loading when a form is already available.
 */
package com.dalmelio.xcmp

import android.app.Activity
import com.dalmelio.xcmp.data.ConsentRequestParameters
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import com.dalmelio.xcmp.data.state.remote.Store
import com.dalmelio.xcmp.domain.ConsentInformation
import com.dalmelio.xcmp.presentation.dialog.ConsentDialog
import dagger.internal.Preconditions
import unnamed.ActivityModule
import unnamed.ConsentDialogImpl
import unnamed.ActivityModule2
import unnamed.LibraryComponent
import unnamed.LibraryComponentHolder
import unnamed.Router
import unnamed.RouterImpl
import unnamed.RouterModule
import unnamed.StoreHolder
import unnamed.UrlSchemeActionUseCase
import unnamed.UrlSchemeArgsParserImpl
import unnamed.RenderTimeoutController
import unnamed.RenderTimeoutControllerImpl
import unnamed.ConsentWebView
import unnamed.ConsentWebViewClient

/**
 * Holds no fields of its own; all shared state lives in LibraryComponentHolder and StoreHolder, so
 * it persists across calls and activities.
 */
object XCmpSDK {

    /**
     * Returns whatever consentInformationProvider.get() yields; whether repeated calls get the
     * same instance is up to that provider.
     */
    fun consentInfo(activity: Activity): ConsentInformation {
        // Build the library component on first use
        if (LibraryComponentHolder.libraryComponent == null) {
            val contextModule = Preconditions.checkNotNull(ActivityModule2(activity))
            val activityModule = Preconditions.checkNotNull(ActivityModule(activity))
            val routerModule = Preconditions.checkNotNull(RouterModule(activity))
            Preconditions.checkBuilderRequirement(activityModule, ActivityModule::class.java)
            Preconditions.checkBuilderRequirement(contextModule, ActivityModule2::class.java)
            Preconditions.checkBuilderRequirement(routerModule, RouterModule::class.java)
            // Only the first call's activity reaches these modules; a later call with another
            // activity reuses the component built from the first one. The null check and the
            // assignment are not under a lock.
            LibraryComponentHolder.libraryComponent = LibraryComponent(activityModule, contextModule, routerModule)
        }
        val libraryComponent = LibraryComponentHolder.libraryComponent
            ?: throw UninitializedPropertyAccessException("libraryComponent")
        return libraryComponent.consentInformationProvider.get()
    }

    // Load form
    fun loadConsentForm(
        activity: Activity,
        consentFormLoadSuccessListener: (ConsentDialog) -> Unit,
        consentFormLoadFailureListener: (FormError) -> Unit
    ) {
        // Build the library component on first use
        if (LibraryComponentHolder.libraryComponent == null) {
            val contextModule = Preconditions.checkNotNull(ActivityModule2(activity))
            val activityModule = Preconditions.checkNotNull(ActivityModule(activity))
            val routerModule = Preconditions.checkNotNull(RouterModule(activity))
            Preconditions.checkBuilderRequirement(activityModule, ActivityModule::class.java)
            Preconditions.checkBuilderRequirement(contextModule, ActivityModule2::class.java)
            Preconditions.checkBuilderRequirement(routerModule, RouterModule::class.java)
            LibraryComponentHolder.libraryComponent = LibraryComponent(activityModule, contextModule, routerModule)
        }
        val libraryComponent = LibraryComponentHolder.libraryComponent
            ?: throw UninitializedPropertyAccessException("libraryComponent")

        // Assemble the form loader and its dependencies
        val stateViewModel = libraryComponent.stateViewModelProvider.get()
        val keyStorageRepository = libraryComponent.keyStorageRepositoryProvider.get()
        val internalKeyStorageRepository = libraryComponent.internalKeyStorageRepositoryProvider.get()
        // The router and web view client take the activity passed to this call.
        val router: Router = Preconditions.checkNotNullFromProvides(RouterImpl(activity))
        val webViewStateViewModel = libraryComponent.stateViewModelProvider.get()
        val urlSchemeActionUseCase: UrlSchemeActionUseCase = Preconditions.checkNotNullFromProvides(UrlSchemeArgsParserImpl())
        val webViewXClient: ConsentWebView = Preconditions.checkNotNullFromProvides(
            ConsentWebViewClient(
                activity,
                webViewStateViewModel,
                urlSchemeActionUseCase
            )
        )
        val consentInformation = libraryComponent.consentInformationProvider.get()
        val webViewRenderContentUseCase: RenderTimeoutController =
            Preconditions.checkNotNullFromProvides(RenderTimeoutControllerImpl())
        // A new loader is built on every call, so two calls create two independent dialogs, each
        // with its own router and web view client.
        val consentFormLoader: ConsentDialogImpl = Preconditions.checkNotNullFromProvides(
            ConsentDialogImpl(
                stateViewModel,
                keyStorageRepository,
                internalKeyStorageRepository,
                router,
                webViewXClient,
                consentInformation,
                webViewRenderContentUseCase
            )
        )
        // On success the first listener receives the loaded ConsentDialog; on failure the second
        // receives a FormError.
        consentFormLoader.load(
            activity,
            consentFormLoadSuccessListener,
            consentFormLoadFailureListener
        )
    }

    /**
     * The parameters default to null, so callers name the two listeners when they leave the
     * parameters out.
     */
    fun requestConsentInfo(
        activity: Activity,
        consentRequestParameters: ConsentRequestParameters? = null,
        consentInfoUpdateSuccessListener: () -> Unit,
        consentInfoUpdateFailureListener: (FormError) -> Unit
    ) {
        // Build the library component on first use
        if (LibraryComponentHolder.libraryComponent == null) {
            val contextModule = Preconditions.checkNotNull(ActivityModule2(activity))
            val activityModule = Preconditions.checkNotNull(ActivityModule(activity))
            val routerModule = Preconditions.checkNotNull(RouterModule(activity))
            Preconditions.checkBuilderRequirement(activityModule, ActivityModule::class.java)
            Preconditions.checkBuilderRequirement(contextModule, ActivityModule2::class.java)
            Preconditions.checkBuilderRequirement(routerModule, RouterModule::class.java)
            LibraryComponentHolder.libraryComponent = LibraryComponent(activityModule, contextModule, routerModule)
        }
        // The component exists by now, so consentInfo skips its own build step and only fetches
        // the ConsentInformation.
        consentInfo(activity).requestConsentInfo(
            activity,
            consentRequestParameters,
            consentInfoUpdateSuccessListener,
            consentInfoUpdateFailureListener
        )
    }

    /**
     * The first Store wins. Passing an equal store again does nothing; passing a different one
     * throws. For example, setStore(a) followed by setStore(a) is a no-op, but setStore(a)
     * followed by setStore(b) fails.
     */
    fun setStore(store: Store) {
        val alreadyInitializedStore = StoreHolder.store

        // Reading and setting inside the lock keeps two threads from both seeing null and storing
        // different stores.
        synchronized(StoreHolder.lock) {
            val storeInHolder = StoreHolder.store

            if (storeInHolder == null) { // Store hasn't been set yet
                StoreHolder.store = store
            } else if (storeInHolder != store) {
                throw IllegalStateException("You can't change store after the first request")
            }
        }
    }

    // Show Preference Center
    fun showPreferenceCenter(
        activity: Activity,
        onConsentFormLoadSuccessListener: () -> Unit,
        onConsentDialogDismissedListener: (FormError?) -> Unit
    ) {
        // Build the library component on first use
        if (LibraryComponentHolder.libraryComponent == null) {
            val contextModule = Preconditions.checkNotNull(ActivityModule2(activity))
            val activityModule = Preconditions.checkNotNull(ActivityModule(activity))
            val routerModule = Preconditions.checkNotNull(RouterModule(activity))
            Preconditions.checkBuilderRequirement(activityModule, ActivityModule::class.java)
            Preconditions.checkBuilderRequirement(contextModule, ActivityModule2::class.java)
            Preconditions.checkBuilderRequirement(routerModule, RouterModule::class.java)
            LibraryComponentHolder.libraryComponent = LibraryComponent(activityModule, contextModule, routerModule)
        }
        // When no form is available yet, success runs requestConsentInfo, then
        // onConsentInfoUpdated, then fetchConsentFormContent, then loadAndShowConsentForm. A
        // failure at any step goes to onConsentDialogDismissedListener with its FormError.
        if (!consentInfo(activity).isConsentFormAvailable()) {
            val onConsentInfoUpdateSuccessListener = {
                onConsentInfoUpdated(
                    activity,
                    onConsentDialogDismissedListener,
                    onConsentFormLoadSuccessListener
                )
            }

            requestConsentInfo(
                activity,
                consentInfoUpdateSuccessListener = onConsentInfoUpdateSuccessListener,
                consentInfoUpdateFailureListener = onConsentDialogDismissedListener
            )
        } else {
            loadAndShowConsentForm(
                activity,
                onConsentFormLoadSuccessListener,
                onConsentDialogDismissedListener
            )
        }
    }

    /**
     * Turns the two plain callbacks into the dialog-typed listeners that loadConsentForm expects.
     * The dismiss listener serves both for load failure and for the dialog's own dismissal.
     */
    fun loadAndShowConsentForm(
        activity: Activity,
        onConsentFormLoadSuccessListener: () -> Unit,
        onConsentDialogDismissedListener: (FormError?) -> Unit
    ) {
        val consentFormLoadSuccess: (ConsentDialog) -> Unit = { consentDialog ->
            invokeAndShowDialog(
                onConsentFormLoadSuccessListener,
                activity,
                onConsentDialogDismissedListener,
                consentDialog
            )
        }

        val consentFormLoadFailure: (FormError) -> Unit = { formError ->
            invokeFailureListener(onConsentDialogDismissedListener, formError)
        }

        loadConsentForm(activity, consentFormLoadSuccess, consentFormLoadFailure)
    }

    // Handle when consent info is updated
    private fun onConsentInfoUpdated(
        activity: Activity,
        onConsentDialogDismissedListener: (FormError?) -> Unit,
        onConsentFormLoadSuccessListener: () -> Unit
    ) {
        // On fetch success the flow moves on to loading and showing the form.
        val fetchSuccess = { loadConsentFormForInfo(activity, onConsentFormLoadSuccessListener, onConsentDialogDismissedListener) }
        val fetchFailure: (FormError) -> Unit = onConsentDialogDismissedListener

        fetchConsentFormContent(activity, fetchSuccess, fetchFailure)
    }

    // Fetch consent form content
    fun fetchConsentFormContent(
        activity: Activity,
        fetchSuccess: () -> Unit,
        fetchFailure: (FormError) -> Unit
    ) {
        // The fetch callbacks are passed into parameters named for form loading;
        // requestConsentFormContent decides when each one runs.
        consentInfo(activity).requestConsentFormContent(
            activity,
            consentFormLoadSuccessListener = fetchSuccess,
            consentFormLoadFailureListener = fetchFailure
        )
    }

    // Load consent form for the consent information
    private fun loadConsentFormForInfo(
        activity: Activity,
        onConsentFormLoadSuccessListener: () -> Unit,
        onConsentDialogDismissedListener: (FormError?) -> Unit
    ) {
        loadAndShowConsentForm(
            activity,
            onConsentFormLoadSuccessListener,
            onConsentDialogDismissedListener
        )

    }

    private fun invokeAndShowDialog(
        onConsentFormLoadSuccessListener: () -> Unit,
        activity: Activity,
        onConsentDialogDismissedListener: (FormError?) -> Unit,
        consentDialog: ConsentDialog
    ) {
        // The success listener runs before show, so the caller hears that loading succeeded before
        // the dialog appears.
        onConsentFormLoadSuccessListener.invoke()
        consentDialog.show(activity, onConsentDialogDismissedListener)
    }

    private fun invokeFailureListener(
        onConsentDialogDismissedListener: (FormError?) -> Unit,
        formError: FormError
    ) {
        // On this path the listener always receives a non-null FormError.
        onConsentDialogDismissedListener.invoke(formError)
    }

}
