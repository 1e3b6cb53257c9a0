/*
 * Gson request model whose JSON keys come from the SerializedName annotations; abTest is written
 * under the key ab, and only consent and abTest may be null.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class StateRequest(
    @SerializedName("language") val language: String,
    @SerializedName("consent") val consent: StateRequestConsentObject?,
    @SerializedName("sdk") val sdk: RequestSDKObject,
    @SerializedName("device") val device: RequestDeviceObject,
    @SerializedName("application") val application: StateRequestApplicationObject,
    @SerializedName("ab") val abTest: StateRequestAbTestObject?
)
