/*
 * Gson payload part that holds the SDK version, which defaults to a fixed string.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class RequestSDKObject(
    @SerializedName("version")
    private val version: String = "1.4.1"
)
