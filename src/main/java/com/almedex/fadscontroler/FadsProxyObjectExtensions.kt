/*
 * Small string helpers, plus the mapping of analytics event parameters into typed values.
 * safeTransformMapEvents copies the incoming map and logs it, then trims every value to
 * MAX_LENGTH_PARAMS characters and tags it with a type chosen by event name and key.
 * getSafeLengthString does the trimming, and the blank checks serve other callers.
 */
package com.almedex.fadscontroler

/**
 *
 *  Objects V1
 *
 */
internal fun String?.isNotBlankOrNotEmptyOrNotNull(): Boolean =
    (this?.isNotBlank() == true && this.isNotEmpty())

internal fun String.isNotBlankOrNotEmpty(): Boolean =
    (this.isNotBlank() && this.isNotEmpty())

internal fun String.isBlankOrEmpty(): Boolean =
    (this.isBlank() || this.isEmpty())


/**
 *
 *  Proxy objects V2
 *
 */
const val MAX_LENGTH_PARAMS = 100

fun String?.getSafeLengthString(): String? {
    // A 150-character string comes back as its first 100 characters, a 100-character one is
    // returned as is, and null stays null.
    return if (this != null && this.length > MAX_LENGTH_PARAMS) {
        this.substring(0, MAX_LENGTH_PARAMS)
    } else this
}

@JvmOverloads
@Synchronized
internal fun safeTransformMapEvents(
    event: String?, params: Map<String, String>?, isImmediately: Boolean = false,
): HashMap<String, TypedParams> {
    val result = hashMapOf<String, TypedParams>()
    // Copying into a fresh HashMap turns a null map into an empty one, and later changes to the
    // caller's map do not reach the loop.
    val safeParams = HashMap(params ?: mapOf())
    FadsProxyLogs.writeLogs(
        "FAdsEvents: event: %s params: %s, isImmediately: %s",
        event,
        safeParams,
        isImmediately
    )

    // Only the type tag differs between branches, and values stay strings. For
    // "ad_banner_impression" with flags "3" and ad_unit "x", flags is tagged LONG and ad_unit
    // STRING. For "ad_user_value_2" only the "value" key gets DOUBLE. Any other event, null
    // included, tags every key STRING.
    when (event) {

        "ad_banner_cached",
        "ad_banner_impression",
        "ad_interstitial_cached",
        "ad_rewarded_cached",
        "ad_rewarded_impression",
        "ad_rewardedExtra_cached",
        "ad_rewardedExtra_impression",
        "ad_interstitialExtra_cached",
        "ad_interstitialExtra_impression",
        "ad_interstitial_impression",
        -> {

            for (param in safeParams) {

                val key = param.key
                val value = param.value.getSafeLengthString()

                when (key) {

                    "flags" -> {
                        result[key] = TypedParams(value, Type.LONG)
                    }
                    else -> {
                        result[key] = TypedParams(value, Type.STRING)
                    }
                }
            }
        }

        "ad_user_value_2" -> {

            for (param in safeParams) {

                val key = param.key
                val value = param.value.getSafeLengthString()

                when (key) {

                    "value" -> {
                        result[key] = TypedParams(value, Type.DOUBLE)
                    }
                    else -> {
                        result[key] = TypedParams(value, Type.STRING)
                    }
                }
            }
        }

        else -> for (param in safeParams) {

            val key = param.key
            val value = param.value.getSafeLengthString()

            result[key] = TypedParams(value, Type.STRING)
        }
    }

    return result
}

fun String.removeLineBreakers(): String {
    val textWithoutLineEndings = this.replace("\n", "")
    return textWithoutLineEndings
}
