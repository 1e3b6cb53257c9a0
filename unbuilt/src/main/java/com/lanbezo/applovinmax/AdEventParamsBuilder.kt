package com.lanbezo.applovinmax

import kotlin.text.StringsKt
import network.NetworkNameMapper

object AdEventParamsBuilder {

    /**
     * Every value goes through ParamUtils.safeValue, so each listed key is always present in the
     * returned map, whatever the argument.
     */
    fun buildAdRequestParams(connection: String?, network: String?, adUnit: String?): HashMap<String, String> {
        return hashMapOf(
            "connection" to ParamUtils.safeValue(connection),
            "adUnit" to ParamUtils.safeValue(adUnit),
            "network" to ParamUtils.safeValue(NetworkNameMapper.normalize(network)),
        )
    }

    fun buildErrorParams(connection: String?, creativeId: String?, adUnit: String?, errorCode: String?, error: String?): HashMap<String, String> {
        return hashMapOf(
            "connection" to ParamUtils.safeValue(connection),
            "error" to ParamUtils.safeValue(error),
            "error_code" to ParamUtils.safeValue(errorCode),
            "adUnit" to ParamUtils.safeValue(adUnit),
            "creative_id" to ParamUtils.safeValue(creativeId),
        )
    }

    fun buildRevenueParams(
        connection: String?,
        network: String?,
        creativeId: String?,
        creativeIdExt: String?,
        revenue: String?,
        placement: String?,
        tag: String?,
        adUnit: String?
    ): HashMap<String, String> {
        return hashMapOf(
            "connection" to ParamUtils.safeValue(connection),
            "network" to ParamUtils.safeValue(NetworkNameMapper.normalize(network)),
            "creative_id" to ParamUtils.safeValue(creativeId),
            "creative_id_ext" to ParamUtils.safeValue(creativeIdExt),
            "revenue" to ParamUtils.safeValue(revenue),
        ).apply {
            // Unlike the fixed keys above, these three are added only when non-null; a null leaves
            // the key out of the map entirely.
            placement?.let { this["placement"] = it }
            tag?.let { this["tag"] = it }
            adUnit?.let { this["adUnit"] = it }
        }
    }

    fun buildAdUnitErrorParams(connection: String?, adUnit: String?, errorCode: String?, error: String?): HashMap<String, String> {
        return hashMapOf(
            "connection" to ParamUtils.safeValue(connection),
            "error" to ParamUtils.safeValue(error),
            "error_code" to ParamUtils.safeValue(errorCode),
            "adUnit" to ParamUtils.safeValue(adUnit),
        )
    }

    /**
     * Unlike the other error builders, this one carries no connection or adUnit.
     */
    fun buildLoadErrorParams(network: String?, creativeId: String?, creativeIdExt: String?, errorCode: String?, error: String?): HashMap<String, String> {
        return hashMapOf(
            "network" to ParamUtils.safeValue(NetworkNameMapper.normalize(network)),
            "creative_id" to ParamUtils.safeValue(creativeId),
            "creative_id_ext" to ParamUtils.safeValue(creativeIdExt),
            "error" to ParamUtils.safeValue(error),
            "error_code" to ParamUtils.safeValue(errorCode),
        )
    }

    // The network ad unit is only reported for Google Ad Manager
    fun addNetworkAdUnit(map: HashMap<String, String>, networkName: String?, networkAdUnit: String?) {
        // Both values must be non-null before the name comparison runs; otherwise the map is left
        // unchanged.
        if (networkAdUnit != null && networkName != null && StringsKt.b0(networkName, "Google Ad Manager", true)) {
            map["networkAdUnit"] = networkAdUnit
        }
    }
}
