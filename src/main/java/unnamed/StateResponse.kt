/*
 * Gson model of a state response: a status string and gdprApplies flag, plus a nullable dialogUri
 * and actions list.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class StateResponse(
    @SerializedName("status")
    var status: String,
    @SerializedName("gdprApplies")
    var gdprApplies: Boolean,
    @SerializedName("dialogUri")
    var dialogUri: String?,
    @SerializedName("actions")
    var actions: List<StateResponseActionsObject>?
)
