/*
 * Offers string helpers and buildEventParams, which turns an event name and raw string parameters
 * into TypedParams keyed by parameter name, for FAdsProxyUnityPluginMapper to serialize. Values
 * are capped at 100 characters and tagged STRING, LONG or DOUBLE according to the event name and
 * key.
 */
package com.lanbezo.fadscontroler

import com.almedex.fadscontroler.Type

/**
 * Null stays null, and a 150-character string becomes its first 100 characters.
 */
internal fun String?.truncate() = if ((this ?: "").length > 100) {
    this!!.substring(0, 100)
} else this

internal fun String.isBlankOrEmpty(): Boolean {
    return this.isBlank() || length == 0
}

internal fun String.isNotBlankOrEmpty(): Boolean {
    return ((!this.isBlank()) && (length > 0))
}

internal fun String?.isNotNullOrBlank(): Boolean {
    return (this != null) && ((!this.isBlank()) && (length > 0))
}

@Synchronized
fun String?.buildEventParams(params: Map<String, String>?, isImmediately: Boolean): HashMap<String, TypedParams> {
    val finalResult = hashMapOf<String, TypedParams>()
    val paramsListNonNull = params ?: mapOf()
    // The loops iterate this snapshot, so later changes to the caller's map cannot affect them.
    val paramsCopy = HashMap(paramsListNonNull)
    FadsProxyLogs.writeLog("FAdsEvents: event: %s params: %s, isImmediately: %s", this, paramsCopy, isImmediately)
    when (this) {
        "ad_rewarded_impression",
        "ad_rewardedExtra_impression",
        "ad_banner_impression",
        "ad_interstitial_impression",
        "ad_rewarded_cached",
        "ad_rewardedExtra_cached",
        "ad_banner_cached",
        "ad_interstitial_cached",
        "ad_interstitialExtra_impression",
        "ad_interstitialExtra_cached" -> {
            paramsCopy.forEach { param ->
                val paramKeyVal = param.key
                val paramValVal = param.value.truncate()
                // For these events only "flags" is typed LONG. For example, flags="3" later
                // serializes as longValue 3, while a non-numeric flags value keeps its entry
                // without a value.
                when (paramKeyVal) {
                    "flags" -> {
                        finalResult.put(paramKeyVal,TypedParams(value = paramValVal, type = Type.LONG))
                    }
                    else -> finalResult.put(paramKeyVal, TypedParams(value  = paramValVal, type = Type.STRING))
                }
            }
        }
        "ad_user_value_2",
        "ad_impression" -> {
            paramsCopy.forEach { param ->
                val paramKeyVal = param.key
                val paramValVal = param.value.truncate()
                // Only "value" is typed DOUBLE, and truncation runs first, so the number is parsed
                // from at most 100 characters.
                when (paramKeyVal) {
                    "value" -> {
                        finalResult.put(paramKeyVal,TypedParams(value = paramValVal, type = Type.DOUBLE))
                    }
                    else -> finalResult.put(paramKeyVal, TypedParams(value  = paramValVal, type = Type.STRING))
                }
            }
        }
        else -> {
            paramsCopy.forEach { param ->
                val paramKeyVal = param.key
                val paramValVal = param.value.truncate()
                finalResult.put(paramKeyVal, TypedParams(value  = paramValVal, type = Type.STRING))
            }
        }
    }
    return finalResult
}
