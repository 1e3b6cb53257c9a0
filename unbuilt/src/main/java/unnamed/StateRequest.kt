package unnamed

import com.google.gson.annotations.SerializedName

/**
 * Gson leaves null consent and ab fields out of the JSON by default.
 */
data class StateRequest(
    @SerializedName("language") val language: String,
    @SerializedName("consent") val consent: StateRequestConsent?,
    @SerializedName("sdk") val sdk: StateRequestSdk,
    @SerializedName("device") val device: StateRequestDevice,
    @SerializedName("application") val application: StateRequestApplication,
    @SerializedName("ab") val abTest: StateRequestAbTestObject?
)
