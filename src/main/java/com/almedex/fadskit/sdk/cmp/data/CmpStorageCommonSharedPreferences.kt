/*
 * Supplies the app's default SharedPreferences as a function, looked up from the application
 * context on every invoke.
 */
package com.almedex.fadskit.sdk.cmp.data

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

internal class CmpStorageCommonSharedPreferences(
    private val appContext: Context
) : () -> SharedPreferences {

    override fun invoke(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(appContext)
    }
}
