/*
 * Carries an impression event's auction id, impression ids, optional error details and mediation,
 * exposing them through the payload and mediation-provider interfaces; getErrorInfo builds its map
 * partly from this same object.
 */
package com.chartboost.sdk.impl

import com.chartboost.sdk.Mediation

data class ImpressionEventPayload(
    private val auctionId: String,
    val impressionIds: List<String>,
    val errorString: String? = null,
    val errorCode: String? = null,
    val errorConstant: String? = null,
    val errorCauseDescription: String? = null,
    private val mediation: Mediation?,
) : BaseEventPayload(), ImpressionPayload, MediationProvider {

    override fun getAuctionId() = auctionId

    override fun getImpressionIdList() = impressionIds

    override fun getMediation() = mediation

    /**
     * A null error code or constant becomes an empty string, so all three CB_ERROR keys are always
     * present; with map plus, a duplicate key from a later optional-params map replaces the
     * earlier value.
     */
    override fun getErrorInfo(): Map<String, Any> {
        return mapOf(
            "CB_ERROR" to ErrorUtils.getCbErrorString(errorString, errorCauseDescription),
            "CB_ERROR_CODE" to (errorCode ?: ""),
            "CB_ERROR_CONSTANT" to (errorConstant ?: ""),
        ) + ErrorUtils.getOptionalParamsMap(payload = this) +
                ExtraParams.getOptionalParamsMap(mediationProvider = this)
    }
}
