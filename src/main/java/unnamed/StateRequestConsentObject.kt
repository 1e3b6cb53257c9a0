/*
 * Gson consent payload in which acString and cvString map to the JSON names additionalConsent and
 * customConsent.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class StateRequestConsentObject(
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("tcString")
    val tcString: String? = null,
    @SerializedName("additionalConsent")
    val acString: String? = null,
    @SerializedName("customConsent")
    val cvString: String? = null
) {
    /**
     * Returns null when all four strings are null or empty; otherwise returns a copy, e.g. when
     * only tcString is set.
     */
    fun nonEmptyOrNull(): StateRequestConsentObject? {
        return if (id.isNullOrEmpty() && tcString.isNullOrEmpty() && acString.isNullOrEmpty() && cvString.isNullOrEmpty()) {
            null
        } else {
            StateRequestConsentObject(id, tcString, acString, cvString)
        }
    }
}
