/*
 * Declares the networking contract: build a config or analytics request from device and app
 * parameters, then run it through makeNewRequest, whose callback receives a Result.
 */
package com.almedex.fadskit.sdk.network

import com.almedex.fadskit.sdk.analytics.AnalyticsDataModel
import okhttp3.Request
import org.json.JSONObject

interface NetworkManager {
    /**
     * The Result lets one callback receive either the parsed JSONObject or a failure.
     */
    fun makeNewRequest(
        request: Request,
        lambda: (Result<JSONObject>) -> Unit
    )

    fun createErrorReason(lambda: (Result<JSONObject>) -> Unit)
    fun createErrorRequest(): Request?
    fun initCertificate()
    /**
     * Only wfId may be null; the other identifiers are required.
     */
    fun createRequestConfigBuilder(
        urlConfig: String,
        uniqueID: String,
        wfId: String?,
        appVersion: String,
        isTabletScreen: Boolean
    ): Request

    fun createRequestAnalyticsBuilder(
        uniqueID: String,
        wfId: String?,
        appVersion: String,
        isTabletScreen: Boolean,
        fadsUrlStatistics: String,
        models: List<AnalyticsDataModel>
    ): Request
}
