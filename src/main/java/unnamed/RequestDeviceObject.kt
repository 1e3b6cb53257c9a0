/*
 * Gson body object sending the device's OS version and model.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class RequestDeviceObject(
    @SerializedName("osVersion")
    private val osVersion: String,
    @SerializedName("model")
    private val model: String
)
