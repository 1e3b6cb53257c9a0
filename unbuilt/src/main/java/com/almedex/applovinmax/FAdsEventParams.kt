/*
 * Turns ad event details into string maps for load, error, revenue, failure and network error
 * events. Null inputs are passed through FAdsStrings.nonNull, and network names go through
 * Networks.FAdsNetworkName.normalize first. Each builder returns a fresh HashMap, which
 * addNetworkAdUnit can then extend in place.
 */
package com.almedex.applovinmax

/**
 * Builds the parameter maps reported with ad events.
 */
internal object FAdsEventParams {

	/**
	 * Always yields exactly three keys; the name is normalized before null substitution, so
	 * normalize itself also receives null names.
	 */
	fun createAdParams(connection: String?, adNetworkName: String?, adUnitId: String?): HashMap<String, String> {
		val params = hashMapOf<String, String>()
		params["connection"] = FAdsStrings.nonNull(connection)
		params["adUnit"] = FAdsStrings.nonNull(adUnitId)
		params["network"] = FAdsStrings.nonNull(Networks.FAdsNetworkName.normalize(adNetworkName))

		return params
	}

	/**
	 * Carries the same keys as createFailureParams plus creative_id.
	 */
	fun createErrorParams(
			connection: String?,
			creativeId: String?,
			adUnitId: String?,
			errorCode: String?,
			errorMessage: String?
	): HashMap<String, String> {
		val params = hashMapOf<String, String>()
		params["connection"] = FAdsStrings.nonNull(connection)
		params["error"] = FAdsStrings.nonNull(errorMessage)
		params["error_code"] = FAdsStrings.nonNull(errorCode)
		params["adUnit"] = FAdsStrings.nonNull(adUnitId)
		params["creative_id"] = FAdsStrings.nonNull(creativeId)

		return params
	}

	/**
	 * Unlike the other builders, this one mixes two null rules, as the last three keys show.
	 */
	fun createRevenueParams(
			connection: String?,
			adNetworkName: String?,
			creativeId: String?,
			creativeIdExt: String?,
			revenue: String?,
			placement: String?,
			networkPlacement: String?,
			adUnit: String?
	): HashMap<String, String> {
		val params = hashMapOf<String, String>()
		params["connection"] = FAdsStrings.nonNull(connection)
		params["network"] = FAdsStrings.nonNull(Networks.FAdsNetworkName.normalize(adNetworkName))
		params["creative_id"] = FAdsStrings.nonNull(creativeId)
		params["creative_id_ext"] = FAdsStrings.nonNull(creativeIdExt)
		params["revenue"] = FAdsStrings.nonNull(revenue)
		// These three keys are added only when non-null, so a null leaves the key absent rather
		// than filled by nonNull; e.g. placement = null with adUnit = "u1" gives an adUnit key but
		// no placement key.
		if (placement != null) params["placement"] = placement
		if (networkPlacement != null) params["tag"] = networkPlacement
		if (adUnit != null) params["adUnit"] = adUnit

		return params
	}

	fun createFailureParams(
			connection: String?,
			adUnitId: String?,
			errorCode: String?,
			errorMessage: String?
	): HashMap<String, String> {
		val params = hashMapOf<String, String>()
		params["connection"] = FAdsStrings.nonNull(connection)
		params["error"] = FAdsStrings.nonNull(errorMessage)
		params["error_code"] = FAdsStrings.nonNull(errorCode)
		params["adUnit"] = FAdsStrings.nonNull(adUnitId)

		return params
	}

	/**
	 * Omits connection and adUnit, keeping only network-side details of the error.
	 */
	fun createNetworkErrorParams(
			adNetworkName: String?,
			creativeId: String?,
			creativeIdExt: String?,
			errorCode: String?,
			errorMessage: String?
	): HashMap<String, String> {
		val params = hashMapOf<String, String>()
		params["network"] = FAdsStrings.nonNull(Networks.FAdsNetworkName.normalize(adNetworkName))
		params["creative_id"] = FAdsStrings.nonNull(creativeId)
		params["creative_id_ext"] = FAdsStrings.nonNull(creativeIdExt)
		params["error"] = FAdsStrings.nonNull(errorMessage)
		params["error_code"] = FAdsStrings.nonNull(errorCode)

		return params
	}

	// The network ad unit is only reported for Google Ad Manager.
	fun addNetworkAdUnit(params: HashMap<String, String>, adNetworkName: String?, adNetworkAdUnitId: String?) {
		// The match ignores case and accepts any name containing that text; if the id or the name
		// is null, the map is left unchanged.
		if (adNetworkAdUnitId != null && adNetworkName != null && adNetworkName.contains("Google Ad Manager", true)) params["networkAdUnit"] = adNetworkAdUnitId
	}
}
