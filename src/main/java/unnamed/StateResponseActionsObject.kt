/*
 * Gson model of one response action with a nullable type and value.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class StateResponseActionsObject(
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("value")
    var value: String? = null
)
