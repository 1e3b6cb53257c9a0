/*
 * Reads the version name of the WebView package in use through androidx.webkit, returning
 * "unknown" when no package is reported, the package has no version name, or the lookup throws,
 * which is also logged.
 */
package com.lanbezo.admobmediation.system

import android.annotation.SuppressLint
import android.content.Context
import androidx.webkit.WebViewCompat
import com.lanbezo.admobmediation.logIfDebug

object WebViewInfo {

    private const val defaultVersion = "unknown"

    /**
     * Возвращает текущую версию WebView в виде строки.
     */
    @SuppressLint("WebViewApiAvailability")
    fun getWebViewVersion(context: Context): String {
        return try {
            val packageInfo = WebViewCompat.getCurrentWebViewPackage(context)
            packageInfo?.versionName ?: defaultVersion
        } catch (e: Exception) {
            logIfDebug("getCurrentWebViewPackage error: ${e.localizedMessage}")
            defaultVersion
        }
    }
}
