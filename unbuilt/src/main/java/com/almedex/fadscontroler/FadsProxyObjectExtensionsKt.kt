/*
 * Turns an event's string parameters into length-capped values, each tagged with a Type.
 * safeTransformMapEvents copies the incoming map and logs it through FadsProxyLogs.writeLogs. It
 * then trims every value with getSafeLengthString and wraps it in TypedParams. The Type depends on
 * the event name and key: ad impression and cached events mark "flags" as LONG, "ad_user_value_2"
 * marks "value" as DOUBLE, and everything else is STRING.
 */
@file:JvmName("FadsProxyObjectExtensionsKt")

package com.almedex.fadscontroler

internal const val MAX_LENGTH_PARAMS = 100

internal fun String.isBlankOrEmpty(): Boolean = isBlank() || isEmpty()

internal fun String.isNotBlankOrNotEmpty(): Boolean = !isBlank() && isNotEmpty()

internal fun String?.isNotBlankOrNotEmptyOrNotNull(): Boolean = this != null && !isBlank() && isNotEmpty()

internal fun getSafeLengthString(error: String?): String? {
    // For example, a 150-character value becomes its first 100 characters, while null or shorter
    // values are returned unchanged.
    return if (error != null && error.length > MAX_LENGTH_PARAMS) error.substring(0, MAX_LENGTH_PARAMS) else error
}

/**
 * On a top-level function this locks on the file's generated class, so concurrent calls run one at
 * a time.
 */
@Synchronized
internal fun safeTransformMapEvents(nameEvent: String?, params: Map<String, String>?): HashMap<String, TypedParams> {
    val result: HashMap<String, TypedParams> = hashMapOf()
    // Copying into originParams lets a null map act as an empty one, which yields an empty result.
    val originParams: HashMap<String, String> = hashMapOf()
    if (params != null) {
        originParams.putAll(params)
    }

    var type: Type
    FadsProxyLogs.writeLogs("FAdsEvents: event: %s params: %s", nameEvent, originParams)


    // Matched event names return early, and any other name, including null, falls through to the
    // all-string loop below.
    when (nameEvent) {

        // Impression, cached, extra - <String, Long>
        "ad_banner_impression",
        "ad_banner_cached",
        "ad_interstitial_impression",
        "ad_interstitial_cached",
        "ad_interstitialExtra_impression",
        "ad_interstitialExtra_cached",
        "ad_rewarded_impression",
        "ad_rewarded_cached",
        "ad_rewardedExtra_impression",
        "ad_rewardedExtra_cached" -> {
            for (param in originParams) {
                val key: String = param.key
                // The value text is never parsed here; only its Type tag differs between keys.
                val prettyValue: String? = getSafeLengthString(param.value)

                when (key) {
                    // Long <String, Long>
                    "flags" -> {
                        type = Type.LONG
                        result[key] = TypedParams(prettyValue, type)
                    }
                    else -> {
                        type = Type.STRING
                        result[key] = TypedParams(prettyValue, type)
                    }
                }
            }
            return result
        }
        // ad_user_value - <String, Double>
        "ad_user_value_2" -> {
            for (param in originParams) {
                val key: String = param.key
                val prettyValue: String? = getSafeLengthString(param.value)
                when (key) {
                    // Double <String, Double>
                    "value" -> {
                        type = Type.DOUBLE
                        result[key] = TypedParams(prettyValue, type)
                    }
                    // String <String, String>
                    else -> {
                        type = Type.STRING
                        result[key] = TypedParams(prettyValue, type)
                    }
                }
            }
            return result
        }
    }
    // Default - <String, String>
    for (param in originParams) {
        val key: String = param.key
        val prettyValue: String? = getSafeLengthString(param.value)
        // Let all params send as strings
        type = Type.STRING
        result[key] = TypedParams(prettyValue, type)
    }
    return result

}
