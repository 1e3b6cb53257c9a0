/*
 * Reports the version name of the WebView package currently in use. It falls back to "unknown"
 * when no package is found, when its versionName is null, or when the lookup throws, which is
 * logged.
 */
package system

import android.content.Context
import androidx.webkit.WebViewCompat
import logging.Logger

abstract class WebViewInfo {
    companion object {
        fun getWebViewVersion(context: Context): String {
            try {
                val webViewPackage = WebViewCompat.getCurrentWebViewPackage(context)
                if (webViewPackage != null) {
                    return webViewPackage.versionName ?: "unknown"
                }
            } catch (e: Exception) {
                Logger.printLog("getCurrentWebViewPackage error: " + e.localizedMessage)
            }

            return "unknown"
        }
    }

}
