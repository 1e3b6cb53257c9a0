/*
 * Gson model holding the application's required display name and version.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class StateRequestApplicationObject(
    @SerializedName("displayName")
    val displayName: String,
    @SerializedName("version")
    val version: String,
)
