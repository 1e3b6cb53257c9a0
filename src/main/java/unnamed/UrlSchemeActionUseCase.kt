package unnamed

import android.net.Uri

/**
 * Reads the "args" query parameter of a consent:// action.
 */
interface UrlSchemeActionUseCase {
    fun parseArgs(uri: Uri?): Map<String, Any?>
    fun extractArgsValue(uri: Uri?): String?
}
