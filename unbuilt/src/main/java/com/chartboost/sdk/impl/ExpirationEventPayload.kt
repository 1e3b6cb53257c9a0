/*
 * Describes an expired auction and its impressions, flattened into a map for reporting.
 */
package com.chartboost.sdk.impl

import com.chartboost.sdk.Mediation

internal data class ExpirationEventPayload(
    override val auctionId: String,
    override val impressionIds: List<String>,
    val errorString: String? = null,
    val errorCode: String? = null,
    val errorConstant: String? = null,
    val errorCauseDescription: String? = null,
    override val mediation: Mediation?,
    override val logContext: String? = null,
) : BaseEventPayload(), ImpressionPayload, MediationProvider {

    /**
     * Null error codes become empty strings, and maps are joined with +, so on a duplicate key the
     * later ErrorUtils or ExtraParams value wins.
     */
    override fun toMap(): Map<String, Any> = mapOf(
        "CB_ERROR" to ErrorUtils.buildErrorString(errorString, errorCauseDescription),
        "CB_ERROR_CODE" to (errorCode ?: ""),
        "CB_ERROR_CONSTANT" to (errorConstant ?: ""),
    ) + ErrorUtils.toErrorMap(this) + ExtraParams.toParams(this)
}
