/*
 * Gson payload part that carries the app version under the JSON key version.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class RegistrationConsentApplicationObject(
    @SerializedName("version")
    private val version: String,
)
