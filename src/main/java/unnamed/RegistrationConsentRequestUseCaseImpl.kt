/*
 * Assembles a RegistrationConsentRequest from the consent strings plus SDK, device and application
 * details read at call time.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Build

class RegistrationConsentRequestUseCaseImpl(
    context: Activity
) : RegistrationConsentRequestUseCase {
    private val context: Context = context
    override fun createRegistrationRequest(
        tcString: String,
        acString: String?,
        cvString: String?,
        abTestInfo: AbTestInfo?
    ): RegistrationConsentRequest {
        val sdk = RequestSDKObject()
        // The device model comes from Build.MODEL and the OS version from AppInfo.
        val device = RequestDeviceObject(osVersion = AppInfo.getSdkVersion(), model = Build.MODEL)
        val application =
            RegistrationConsentApplicationObject(AppInfo.getVersionName(context))
        // A null abTestInfo gives a null ab field; otherwise only its name and group are copied.
        val abTest = abTestInfo?.let { StateRequestAbTestObject(it.name, it.group) }
        return RegistrationConsentRequest(
            tcString = tcString,
            acString = acString,
            cvString = cvString,
            sdk = sdk,
            device = device,
            application = application,
            abTest = abTest
        )

    }
}
