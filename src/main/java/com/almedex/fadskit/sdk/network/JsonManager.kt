/*
 * Wraps org.json parsing so that bad input gives null plus a VALIDATION_ERROR log entry instead of
 * an exception; createJSONObject just returns a new empty object.
 */
package com.almedex.fadskit.sdk.network

import com.almedex.fadskit.sdk.logs.LogManager
import com.almedex.fadskit.sdk.logs.LogMessages
import okhttp3.Response
import org.json.JSONObject

class JsonManager {

    fun createJSONObject(): JSONObject {
        return JSONObject()
    }

    fun createJsonObject(response: Response): JSONObject? = try {
        // A missing body makes the !! throw, which the catch turns into a logged null; string()
        // consumes the OkHttp body, so it can be read only once.
        JSONObject(response.body?.string()!!)
    } catch (e: Exception) {
        LogManager.log(LogMessages.VALIDATION_ERROR.text, response, e.localizedMessage)
        null
    }

    fun createJsonObject(body: String): JSONObject? = try {
        JSONObject(body)
    } catch (e: Exception) {
        LogManager.log(LogMessages.VALIDATION_ERROR.text, body, e.localizedMessage)
        null
    }
}
