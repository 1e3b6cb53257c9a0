/*
 * Reads the "args" query parameter of a consent-scheme URI, either as raw text or decoded by Gson
 * as a JSON object into a map.
 */
package unnamed

import android.net.Uri

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal class UrlSchemeArgsParserImpl : UrlSchemeActionUseCase {

    /**
     * The TypeToken subclass keeps the generic Map type; Gson's default decoding gives numbers as
     * Double.
     */
    private class QueryArgsMapType : TypeToken<Map<String, Any?>>()

    override fun parseArgs(uri: Uri?): Map<String, Any?> {
        val queryParameter = Uri.parse(uri?.toString()).getQueryParameter("args")
        return Gson().fromJson(
            queryParameter,
            QueryArgsMapType().type
        )
    }

    override fun extractArgsValue(uri: Uri?) = Uri.parse(uri?.toString()).getQueryParameter("args")

}
