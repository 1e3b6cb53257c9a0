/*
 * Returns the installed WebView package's versionName, or "unknown" when there is no package, no
 * version name, or the lookup throws.
 */
package com.lanbezo.fadscontroler

import android.content.Context
import androidx.webkit.WebViewCompat

fun getWebViewVersionName(context: Context): String {
    try {
        return WebViewCompat.getCurrentWebViewPackage(context)?.versionName ?: "unknown"
    } catch (e: Exception) {
        FadsProxyLogs.writeLog("getCurrentWebViewPackage error: ${e.localizedMessage}")
    }
    return "unknown"
}
