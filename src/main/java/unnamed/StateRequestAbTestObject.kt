/*
 * Value under the ab key of StateRequest, holding name and group.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class StateRequestAbTestObject(
    @SerializedName("name") val name: String,
    @SerializedName("group") val group: String
)
