/*
 * Supplies the private SharedPreferences file fads_storage as a function, opened from the
 * application context on every invoke.
 */
package com.almedex.fadskit.sdk.cmp.data

import android.content.Context
import android.content.SharedPreferences

internal class CmpStorageCommonV1SharedPreferences(
    private val appContext: Context
) : () -> SharedPreferences {
    override fun invoke(): SharedPreferences {
        return appContext.getSharedPreferences("fads_storage", Context.MODE_PRIVATE)
    }
}
