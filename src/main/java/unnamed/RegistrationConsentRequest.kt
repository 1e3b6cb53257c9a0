/*
 * Gson body for consent registration. JSON keys come from the SerializedName annotations, so
 * renaming a Kotlin property keeps the wire format; acString, cvString and abTest may be null.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class RegistrationConsentRequest(
    @SerializedName("tcString")
    private val tcString: String,
    @SerializedName("additionalConsent")
    private val acString: String?,
    @SerializedName("customConsent")
    private val cvString: String?,
    @SerializedName("sdk")
    private val sdk: RequestSDKObject,
    @SerializedName("device")
    private val device: RequestDeviceObject,
    @SerializedName("application")
    private val application: RegistrationConsentApplicationObject,
    @SerializedName("ab")
    private val abTest: StateRequestAbTestObject?,
)
