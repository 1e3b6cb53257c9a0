/*
 * Builds the string parameter maps carried by ad request, error, revenue and load-error events,
 * and each call returns a fresh HashMap the caller may extend. Nullable inputs become empty
 * strings, so fixed keys are always present. Network names go through NetworkParamValueMapper
 * first, and a null mapper result is also stored as empty. buildRevenueParams is the only builder
 * with optional keys. addNetworkAdUnit edits an already built map in place rather than returning
 * one.
 */
package com.lanbezo.applovinmax

import com.almedex.applovinmax.mappers.NetworkParamValueMapper

object AdEventParamsBuilder {

    /**
     * Every value goes through orEmpty, so each listed key is always present in the
     * returned map, whatever the argument.
     */
    fun buildAdRequestParams(connection: String?, network: String?, adUnit: String?): HashMap<String, String> {
        return hashMapOf(
            "connection" to connection.orEmpty(),
            "adUnit" to adUnit.orEmpty(),
            "network" to NetworkParamValueMapper.remapNetworkParamValue(network).orEmpty(),
        )
    }

    /**
     * The same five keys appear on every call, with no network key; for example, a null errorCode
     * gives "error_code" = "".
     */
    fun buildErrorParams(connection: String?, creativeId: String?, adUnit: String?, errorCode: String?, error: String?): HashMap<String, String> {
        return hashMapOf(
            "connection" to connection.orEmpty(),
            "error" to error.orEmpty(),
            "error_code" to errorCode.orEmpty(),
            "adUnit" to adUnit.orEmpty(),
            "creative_id" to creativeId.orEmpty(),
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
            "connection" to connection.orEmpty(),
            "network" to NetworkParamValueMapper.remapNetworkParamValue(network).orEmpty(),
            "creative_id" to creativeId.orEmpty(),
            "creative_id_ext" to creativeIdExt.orEmpty(),
            "revenue" to revenue.orEmpty(),
        ).apply {
            // These three keys are added only when non-null, so a null placement leaves the key
            // out entirely, while "" is stored as an empty value; the five keys above are always
            // present.
            placement?.let { this["placement"] = it }
            tag?.let { this["tag"] = it }
            adUnit?.let { this["adUnit"] = it }
        }
    }

    fun buildAdUnitErrorParams(connection: String?, adUnit: String?, errorCode: String?, error: String?): HashMap<String, String> {
        return hashMapOf(
            "connection" to connection.orEmpty(),
            "error" to error.orEmpty(),
            "error_code" to errorCode.orEmpty(),
            "adUnit" to adUnit.orEmpty(),
        )
    }

    /**
     * Carries no connection or adUnit key; the network value is remapped as in the request and
     * revenue maps.
     */
    fun buildLoadErrorParams(network: String?, creativeId: String?, creativeIdExt: String?, errorCode: String?, error: String?): HashMap<String, String> {
        return hashMapOf(
            "network" to NetworkParamValueMapper.remapNetworkParamValue(network).orEmpty(),
            "creative_id" to creativeId.orEmpty(),
            "creative_id_ext" to creativeIdExt.orEmpty(),
            "error" to error.orEmpty(),
            "error_code" to errorCode.orEmpty(),
        )
    }

    // The network ad unit is only reported for Google Ad Manager
    fun addNetworkAdUnit(map: HashMap<String, String>, networkName: String?, networkAdUnit: String?) {
        // The name match ignores case, so "google ad manager" qualifies. If either value is null
        // or the network differs, the map is left untouched; a match overwrites any existing
        // networkAdUnit entry.
        if (networkAdUnit != null && networkName != null && networkName.equals("Google Ad Manager", true)) {
            map["networkAdUnit"] = networkAdUnit
        }
    }
}
