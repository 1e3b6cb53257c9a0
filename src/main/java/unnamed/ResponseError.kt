/*
 * Gson model of an error body with nullable type, title, status and detail, each defaulting to
 * null.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class ResponseError(
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("title")
    var title: String? = null,
    @SerializedName("status")
    var status: Int? = null,
    @SerializedName("detail")
    var detail: String? = null
)
