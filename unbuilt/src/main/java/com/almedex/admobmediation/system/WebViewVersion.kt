/*
 * Returns the version name of the current WebView provider package. It returns "unknown" when
 * there is no such package, its version name is null, or the lookup throws, and in that last case
 * it logs the error.
 */
package com.almedex.admobmediation.system

import android.annotation.SuppressLint
import android.content.Context

import androidx.webkit.WebViewCompat

import com.almedex.admobmediation.logDebug

private const val defaultVersion = "unknown"

@SuppressLint("WebViewApiAvailability")
fun getWebViewVersion(context: Context): String = try {
    WebViewCompat.getCurrentWebViewPackage(context)?.versionName ?: defaultVersion
} catch (e: Exception) {
    logDebug("getCurrentWebViewPackage error: ${e.localizedMessage}")
    defaultVersion
}
