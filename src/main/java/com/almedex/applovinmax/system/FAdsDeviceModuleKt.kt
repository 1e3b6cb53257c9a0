/*
 * Reads the version name of the current WebView package, returning "unknown" when no package or
 * version name comes back or the lookup throws; a thrown exception is logged first.
 */
@file:JvmName("FAdsDeviceModuleKt")

package com.almedex.applovinmax.system

import android.annotation.SuppressLint
import android.content.Context

import androidx.webkit.WebViewCompat

import com.almedex.applovinmax.logs.LogManager

@SuppressLint("WebViewApiAvailability")
internal fun getCurrentWebViewVersion(context: Context): String {
    var result = KEY_WB_VERSION_STUB
    try {
        result = WebViewCompat.getCurrentWebViewPackage(context)?.versionName ?: KEY_WB_VERSION_STUB
    } catch (e: Exception) {
        LogManager.writeLogs("getCurrentWebViewPackage error: ${e.localizedMessage}")
    }
    return result
}
private const val KEY_WB_VERSION_STUB = "unknown"
