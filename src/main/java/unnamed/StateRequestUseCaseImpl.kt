/*
 * Builds a new StateRequest on each invoke from stored consent values, local state, and app and
 * device details.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Build

class StateRequestUseCaseImpl(
    context: Activity,
    private val keyStorageRepository: KeyStorageRepository,
    private val stateLocalRepository: LocalRepository
) : StateRequestUseCase {
    private val context: Context = context
    override fun invoke(): StateRequest {
        // Uses the local repository's consent string when it is present and falls back to
        // AppInfo's language code when it is null.
        val language = stateLocalRepository.getConsentString() ?: AppInfo.getLanguageCode()
        val consentId = keyStorageRepository.getConsentId()
        val tcString = keyStorageRepository.getTcString()
        val addtlConsent = keyStorageRepository.getAddtlConsent()
        val customVendorConsent = keyStorageRepository.getCustomVendorConsent()
        // The four stored consent values feed one object, and nonEmptyOrNull decides whether that
        // object is sent or replaced.
        val stateRequestConsent =
            StateRequestConsentObject(consentId, tcString, addtlConsent, customVendorConsent)
                .nonEmptyOrNull()

        val sdk = RequestSDKObject()
        val device =
            RequestDeviceObject(osVersion = AppInfo.getSdkVersion(), model = Build.MODEL)
        val application =
            StateRequestApplicationObject(AppInfo.getAppName(context), AppInfo.getVersionName(context))
        // The same stored consent state that ConsentDialogImpl passes to registration supplies
        // name and group here; when none is stored, the ab entry is null.
        val abTest = stateLocalRepository.getConsentState()?.let {
            StateRequestAbTestObject(
                it.name,
                it.group
            )
        }
        return StateRequest(language, stateRequestConsent, sdk, device, application, abTest)
    }

}
