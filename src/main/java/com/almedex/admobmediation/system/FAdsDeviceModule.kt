/*
 * Reads the version name of the current WebView package. It returns the placeholder string when no
 * package or version name is reported, or when the lookup throws, in which case the error is
 * logged.
 */
package com.almedex.admobmediation.system

import android.annotation.SuppressLint
import android.content.Context
import androidx.webkit.WebViewCompat
import com.almedex.admobmediation.FAdsUtils

private const val KEY_WB_VERSION_STUB = "unknown"

@SuppressLint("WebViewApiAvailability")
internal fun getCurrentWebViewVersion(context: Context) =
    try {
        WebViewCompat.getCurrentWebViewPackage(context)?.versionName ?: KEY_WB_VERSION_STUB
    } catch (e: Exception) {
        FAdsUtils.writeLogs("getCurrentWebViewPackage error: ${e.localizedMessage}")
        KEY_WB_VERSION_STUB
    }
