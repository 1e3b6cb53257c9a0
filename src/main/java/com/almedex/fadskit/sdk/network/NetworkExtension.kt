/*
 * Builds the UTF-8 JSON media type, logging and returning null instead of throwing when parsing
 * fails.
 */
package com.almedex.fadskit.sdk.network

import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull

fun tryToParse(): MediaType? {
    val mediaType = try {
        "application/json; charset=utf-8".toMediaTypeOrNull()
    } catch (e: Exception) {
        LogManager.log(LogMessages.MEDIA_TYPE_PARSING_ERROR.text, e.localizedMessage)
        // Callers must therefore handle a null media type.
        null
    }
    return mediaType
}
