/*
 * Builds flat string maps of parameters for ad events such as display, show failure, close and
 * load failure. Required keys are always present: a null input becomes an empty string. Network
 * names first pass through NetworkParamValueMapper, and the result is then null-coalesced. Every
 * call returns a new HashMap, and setUpNetworkPlacementAdUnit can add one more key to it
 * afterwards.
 */
package com.almedex.applovinmax

import com.almedex.applovinmax.mappers.NetworkParamValueMapper

object FAdsEventsParamsFactory {

    /**
     * Creates a Map<String, String>
     */
    fun createDalvaVelMap(
        connection: String?,
        network: String?,
        creativeID: String?,
        creativeIdExt: String?,
        revenue: String?,
        placement: String?,
        tag: String?,
        adUnit: String?
    ): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["connection"] = connection.toEmptyStringIfNull()
        // The remap is applied before the null check, so a null network is passed to the mapper as
        // is.
        map["network"] = NetworkParamValueMapper.remapNetworkParamValue(network).toEmptyStringIfNull()
        map["creative_id"] = creativeID.toEmptyStringIfNull()
        map["creative_id_ext"] = creativeIdExt.toEmptyStringIfNull()
        map["revenue"] = revenue.toEmptyStringIfNull()
        //add optional value
        if (placement != null) {
            map["placement"] = placement
        }
        if (tag != null) {
            map["tag"] = tag
        }
        if (adUnit != null) {
            // The key is "adUnit" in camel case, unlike the snake-case keys above.
            map["adUnit"] = adUnit
        }
        return map
    }

    /**
     * Creates a Map<String, String>
     */
    fun createShowFailedMap(
        connection: String?,
        creativeString: String?,
        adUnit: String?,
        errorCode: String?,
        error: String?
    ): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["connection"] = connection.toEmptyStringIfNull()
        map["error"] = error.toEmptyStringIfNull()
        map["error_code"] = errorCode.toEmptyStringIfNull()
        map["adUnit"] = adUnit.toEmptyStringIfNull()
        // The creative string is stored under "creative_id", the same key the other maps use for
        // creativeID.
        map["creative_id"] = creativeString.toEmptyStringIfNull()
        return map
    }

    /**
     * Creates a Map<String, String>
     */
    fun createClosedMap(
        connection: String?,
        network: String?,
        adUnit: String?
    ): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["connection"] = connection.toEmptyStringIfNull()
        map["adUnit"] = adUnit.toEmptyStringIfNull()
        map["network"] = NetworkParamValueMapper.remapNetworkParamValue(network).toEmptyStringIfNull()
        return map
    }

    /**
     * Creates a Map<String, String>
     */
    fun createFailToLoadMap(
        connection: String?,
        adUnit: String?,
        errorCode: String?,
        error: String?
    ): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["connection"] = connection.toEmptyStringIfNull()
        map["error"] = error.toEmptyStringIfNull()
        map["error_code"] = errorCode.toEmptyStringIfNull()
        map["adUnit"] = adUnit.toEmptyStringIfNull()
        return map
    }

    /**
     * Creates a Map<String, String>
     */
    fun createFailToShowMap(
        network: String?,
        creativeIdString: String?,
        creativeIdExt: String?,
        errorCode: String?,
        error: String?
    ): HashMap<String, String> {
        // Unlike the show-failed map, this one has no connection or adUnit key, but it does carry
        // creative_id_ext.
        val map = HashMap<String, String>()
        map["network"] = NetworkParamValueMapper.remapNetworkParamValue(network).toEmptyStringIfNull()
        map["creative_id"] = creativeIdString.toEmptyStringIfNull()
        map["creative_id_ext"] = creativeIdExt.toEmptyStringIfNull()
        map["error"] = error.toEmptyStringIfNull()
        map["error_code"] = errorCode.toEmptyStringIfNull()
        return map
    }

    /**
     * Adds the network ad unit to the map when the network is Google Ad Manager.
     */
    fun setUpNetworkPlacementAdUnit(map: HashMap<String, String>, networkName: String?, dfpAdUnit: String?) {
        // The match ignores case and looks for a substring, so "google ad manager bidding" passes.
        // It overwrites any existing networkAdUnit. Nothing is added if either the network name or
        // the ad unit is null.
        if (dfpAdUnit != null && networkName != null && networkName.contains("Google Ad Manager", true)) {
            map["networkAdUnit"] = dfpAdUnit
        }
    }
}
