/*
 * Reports the version name of the current WebView provider package, or the "unknown" stub.
 */
@file:JvmName("FAdsProxyDeviceModuleKt")

package com.almedex.fadscontroler

import android.annotation.SuppressLint
import android.content.Context
import androidx.webkit.WebViewCompat

const val KEY_WB_VERSION_STUB = "unknown"

@SuppressLint("WebViewApiAvailability")
internal fun getCurrentWebViewPackage(context: Context): String {
    return try {
        // A null package (no WebView available) and any Exception both produce
        // KEY_WB_VERSION_STUB.
        WebViewCompat.getCurrentWebViewPackage(context)?.versionName ?: KEY_WB_VERSION_STUB
    } catch (ex: Exception) {
        FadsProxyLogs.writeLogs("getCurrentWebViewPackage error: ${ex.localizedMessage}")
        KEY_WB_VERSION_STUB
    }
}
